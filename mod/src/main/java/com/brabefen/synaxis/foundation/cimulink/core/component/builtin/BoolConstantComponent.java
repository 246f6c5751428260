/*
 * Defines a component type with no input ports and one BOOLEAN output named out, and writes the
 * boolean from its config to that output each time it is evaluated. One schema instance is shared
 * by every config. The type keeps no per-instance memory, so each evaluation depends only on the
 * config passed in.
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
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.List;

/**
 * Source component with no inputs that writes its configured boolean value on every evaluation.
 */
public final class BoolConstantComponent implements ComponentType {

    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:bool/constant");
    public static final OutputPort OUT = new OutputPort("out");

    /**
     * Built once, and both schema and semantics return this same instance whatever the config is,
     * so the port layout never varies.
     */
    private static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(),
            List.of(PortDef.output(OUT.name(), SignalType.BOOLEAN))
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
        // A newly placed component writes false until its config is changed.
        return new BoolConstantConfig(false);
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        // Nothing is carried between evaluations, so the shared empty memory is enough.
        return EmptyComponentMemory.INSTANCE;
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        // Declared as a source, which matches the schema's empty input list.
        return ComponentSemantics.source(SCHEMA);
    }

    @Override
    public void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        // Any config that is not a BoolConstantConfig writes false.
        out.bool(OUT, config instanceof BoolConstantConfig constant && constant.value());
    }
}
