/*
 * Defines a built-in component with no inputs and one output, whose signal type and default value
 * come from an InputPortConfig. Its memory is a GenericInputPortMemory. Each step re-applies the
 * config, publishes whatever value is pending and writes the published value to the out port, so
 * an external value accepted between steps appears on the next step.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.List;

public final class InputPortComponent implements ComponentType {
	
	public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:input_port");
	public static final OutputPort OUT = new OutputPort("out");
	
	@Override
	public ComponentTypeId id() {
		return ID;
	}
	
	@Override
	public ComponentSchema schema(ComponentConfig config) {
		InputPortConfig input = config(config);
		// The input list is empty, and the output's default is the config's value; for example,
		// real(2.0) gives a REAL output defaulting to 2.0.
		return ComponentSchema.of(List.of(), List.of(PortDef.output(OUT.name(), input.signalType(), input.value())));
	}
	
	@Override
	public ComponentConfig defaultConfig() {
		return InputPortConfig.DEFAULT;
	}
	
	@Override
	public ComponentMemory createMemory(ComponentConfig config) {
		return new GenericInputPortMemory(config(config));
	}
	
	@Override
	public ComponentSemantics semantics(ComponentConfig config) {
		return ComponentSemantics.temporal(schema(config));
	}
	
	@Override
	public void step(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
		InputPortConfig input = config(config);
		// If the memory passed in is of another type, a fresh memory built from the config is used
		// for this step only, so the output is the config's value and nothing persists.
		GenericInputPortMemory portMemory = memory instanceof GenericInputPortMemory genericMemory
				? genericMemory
				: new GenericInputPortMemory(input);
		// configure must run before publishPending, so a pending value of the wrong type from an
		// earlier config is replaced before it is published.
		portMemory.configure(input);
		portMemory.publishPending();
		out.write(OUT, portMemory.published());
	}
	
	private static InputPortConfig config(ComponentConfig config) {
		// Any config that is not an InputPortConfig, including null, falls back to DEFAULT, a REAL
		// port with value 0.0.
		return config instanceof InputPortConfig input ? input : InputPortConfig.DEFAULT;
	}
}
