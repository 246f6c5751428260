/*
 * Defines a stateless boolean gate whose LogicGateMode sets how many indexed BOOLEAN inputs it
 * exposes and which function maps them to its single BOOLEAN out port. The schema and evaluate
 * both derive port names through BoundedFamilySupport.inputName, so the indexes used in evaluate
 * must match the ones used to build the schema. It is declared pure combinational with empty
 * memory, so its output depends only on the current inputs.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EmptyComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.InputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.List;

public final class LogicGateComponent implements ComponentType {
	
	public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:logic_gate");
	public static final OutputPort OUT = new OutputPort("out");
	
	@Override
	public ComponentTypeId id() {
		return ID;
	}
	
	@Override
	public ComponentSchema schema(ComponentConfig config) {
		LogicGateMode mode = config(config).mode();
		// NOT gets one input, and AND, OR and XOR get two, as given by mode.inputCount().
		return ComponentSchema.of(
				BoundedFamilySupport.indexedInputs(mode.inputCount(), SignalType.BOOLEAN),
				List.of(PortDef.output(OUT.name(), SignalType.BOOLEAN))
		);
	}
	
	@Override
	public ComponentConfig defaultConfig() {
		return LogicGateConfig.DEFAULT;
	}
	
	@Override
	public ComponentMemory createMemory(ComponentConfig config) {
		return EmptyComponentMemory.INSTANCE;
	}
	
	@Override
	public ComponentSemantics semantics(ComponentConfig config) {
		return ComponentSemantics.pureCombinational(schema(config));
	}
	
	@Override
	public void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
		LogicGateMode mode = config(config).mode();
		boolean left = in.bool(input(0));
		// For a one-input mode the second port does not exist in the schema; the && short-circuits
		// so it is never read, and false is passed in its place, which NOT ignores.
		boolean right = mode.inputCount() > 1 && in.bool(input(1));
		out.bool(OUT, mode.evaluate(left, right));
	}
	
	private static InputPort input(int index) {
		return new InputPort(BoundedFamilySupport.inputName(index));
	}
	
	private static LogicGateConfig config(ComponentConfig config) {
		// Configs that are not a LogicGateConfig, including null, fall back to DEFAULT, an AND
		// gate.
		return config instanceof LogicGateConfig gate ? gate : LogicGateConfig.DEFAULT;
	}
}
