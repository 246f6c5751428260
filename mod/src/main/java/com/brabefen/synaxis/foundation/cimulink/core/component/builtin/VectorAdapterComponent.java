/*
 * Defines one component type whose ports and behaviour both come from the mode in its
 * VectorAdapterConfig. schema(), semantics() and evaluate() all resolve the config through the
 * same private helper. A config of the wrong class therefore falls back to the same default mode
 * in all three, and the declared ports match the evaluation that runs. The type keeps no memory
 * and is declared pure combinational.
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
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

/**
 * Composes or splits vectors and quaternions; the configured VectorAdapterMode gives both the ports
 * and the evaluation.
 */
public final class VectorAdapterComponent implements ComponentType {

    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:vector_adapter");

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        // Unlike the fixed-port components, the schema here is derived from the config on each
        // call. Changing the mode changes the ports.
        return config(config).mode().schema();
    }

    @Override
    public ComponentConfig defaultConfig() {
        return VectorAdapterConfig.DEFAULT;
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        return EmptyComponentMemory.INSTANCE;
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        // Built from schema(config), so the semantics describe the same mode's ports that
        // evaluate() will use.
        return ComponentSemantics.pureCombinational(schema(config));
    }

    @Override
    public void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        // Evaluation is handed entirely to the resolved mode. This component adds no logic of its
        // own.
        config(config).mode().evaluate(in, out);
    }

    /**
     * Any config that is not a VectorAdapterConfig runs as the default, COMPOSE_VEC3.
     */
    private static VectorAdapterConfig config(ComponentConfig config) {
        return config instanceof VectorAdapterConfig adapter ? adapter : VectorAdapterConfig.DEFAULT;
    }
}
