/*
 * Defines a first-order low-pass filter with a REAL input, a BOOLEAN reset input that defaults to
 * false, and a REAL output, using a fixed schema that ignores the config. All filter state lives
 * in a LowPassFilterMemory created from the config's initial value. Each step hands the config,
 * the current input, the reset flag and the context's time step to that memory and writes back the
 * filtered result. It is declared temporal because the output carries over from earlier steps.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.InputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.List;

public final class LowPassFilterComponent implements ComponentType {
	
	public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:low_pass_filter");
	public static final InputPort IN = new InputPort("in");
	public static final InputPort RESET = new InputPort("reset");
	public static final OutputPort OUT = new OutputPort("out");
	
	private static final ComponentSchema SCHEMA = ComponentSchema.of(
			List.of(
					PortDef.input(IN.name(), SignalType.REAL),
					PortDef.input(RESET.name(), SignalType.BOOLEAN, new SignalValue.Bool(false))
			),
			List.of(PortDef.output(OUT.name(), SignalType.REAL))
	);
	
	@Override
	public ComponentTypeId id() {
		return ID;
	}
	
	@Override
	public ComponentSchema schema(ComponentConfig config) {
		return SCHEMA;
	}
	
	@Override
	public ComponentConfig defaultConfig() {
		return LowPassFilterConfig.DEFAULT;
	}
	
	@Override
	public ComponentMemory createMemory(ComponentConfig config) {
		// Memory starts at the config's initialValue, so the first step blends from that value
		// toward the input.
		return new LowPassFilterMemory(config(config).initialValue());
	}
	
	@Override
	public ComponentSemantics semantics(ComponentConfig config) {
		return ComponentSemantics.temporal(SCHEMA);
	}
	
	@Override
	public void step(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
		// Unlike the input port component, a memory of the wrong type is an error here rather than
		// being replaced with a temporary one, because the filter needs its running value from
		// step to step.
		LowPassFilterMemory state = memory(memory);
		double value = state.step(
				config(config),
				in.real(IN),
				in.bool(RESET),
				ctx.timeStep()
		);
		out.real(OUT, value);
	}
	
	private static LowPassFilterConfig config(ComponentConfig config) {
		return config instanceof LowPassFilterConfig lowPass ? lowPass : LowPassFilterConfig.DEFAULT;
	}
	
	private static LowPassFilterMemory memory(ComponentMemory memory) {
		if (memory instanceof LowPassFilterMemory lowPassMemory) return lowPassMemory;
		throw new IllegalArgumentException("Expected LowPassFilterMemory, got " + memory.getClass().getSimpleName());
	}
}
