/*
 * Declares a sink component type with one REAL input "in", no outputs, no settings and no memory.
 * No evaluate or step method is overridden here, so the component writes no signals itself. Every
 * method returns a shared constant, so all instances behave alike whatever config they are given.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EmptyComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.EmptyComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.signal.InputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;

import java.util.List;

/**
 * Sink with one REAL input and no outputs; the endpoint that hosts it reads the input.
 */
public final class RealOutputPortComponent implements ComponentType {

    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:real/output_port");
    /**
     * This handle is public, so code that reads the sink's input can name the same port the schema
     * declares. The schema takes its port name from this handle.
     */
    public static final InputPort IN = new InputPort("in");

    private static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(PortDef.input(IN.name(), SignalType.REAL)),
            List.of()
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
        return EmptyComponentConfig.INSTANCE;
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        // The component holds no state, so every instance shares the empty memory.
        return EmptyComponentMemory.INSTANCE;
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        // Uses the same fixed schema for every config. The component has no memory to make it
        // temporal.
        return ComponentSemantics.pureCombinational(SCHEMA);
    }
}
