/*
 * Defines a config-free, stateless component type that hands both its port layout and its
 * evaluation to the COMPOSE_VEC3 constant of VectorAdapterMode, which reads three REAL inputs and
 * writes one VEC3 output. Any change to the ports or the arithmetic belongs in that adapter,
 * because this class only forwards to it.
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
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

/**
 * Composes three REAL inputs named x, y and z into one VEC3 output; the inverse of
 * SplitVec3Component.
 */
public final class ComposeVec3Component implements ComponentType {

    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:vec3/compose");

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        // The config is ignored, so every instance has the adapter's schema.
        return VectorAdapterMode.COMPOSE_VEC3.schema();
    }

    @Override
    public ComponentConfig defaultConfig() {
        // The type has no settings, so the shared empty config serves as its default.
        return EmptyComponentConfig.INSTANCE;
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        return EmptyComponentMemory.INSTANCE;
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        // Semantics are built from schema(config), so the declared ports are the adapter's ports
        // that evaluate works on.
        return ComponentSemantics.pureCombinational(schema(config));
    }

    @Override
    public void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        // ctx and memory are unused, and the output depends only on the current inputs.
        VectorAdapterMode.COMPOSE_VEC3.evaluate(in, out);
    }
}
