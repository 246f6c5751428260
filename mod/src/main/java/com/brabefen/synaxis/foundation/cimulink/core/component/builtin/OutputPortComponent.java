/*
 * Defines a sink component with a single input typed by its OutputPortConfig and no outputs. It
 * keeps no state and is declared pure combinational, so its memory is the shared empty instance.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EmptyComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.signal.InputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;

import java.util.List;

public final class OutputPortComponent implements ComponentType {
	
	public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:output_port");
	public static final InputPort IN = new InputPort("in");
	
	@Override
	public ComponentTypeId id() {
		return ID;
	}
	
	@Override
	public ComponentSchema schema(ComponentConfig config) {
		OutputPortConfig output = config(config);
		// A VEC3 config, for example, yields one VEC3 input named in and an empty output list;
		// unlike InputPortComponent, no default value is given to the port.
		return ComponentSchema.of(List.of(PortDef.input(IN.name(), output.signalType())), List.of());
	}
	
	@Override
	public ComponentConfig defaultConfig() {
		return OutputPortConfig.DEFAULT;
	}
	
	@Override
	public ComponentMemory createMemory(ComponentConfig config) {
		return EmptyComponentMemory.INSTANCE;
	}
	
	@Override
	public ComponentSemantics semantics(ComponentConfig config) {
		return ComponentSemantics.pureCombinational(schema(config));
	}
	
	private static OutputPortConfig config(ComponentConfig config) {
		// Configs that are not an OutputPortConfig, including null, fall back to DEFAULT, a REAL
		// input.
		return config instanceof OutputPortConfig output ? output : OutputPortConfig.DEFAULT;
	}
}
