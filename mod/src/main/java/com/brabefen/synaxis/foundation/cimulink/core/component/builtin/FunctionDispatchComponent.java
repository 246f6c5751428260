/*
 * Implements a stateless component that hands its port layout and its computation to the
 * FunctionKind named in its config. The kind receives the configured input count for both. schema
 * and evaluate read the same config, so the ports always match what evaluate reads and writes. If
 * the config is not a FunctionDispatchConfig, the component falls back to PRODUCT with two inputs.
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

public final class FunctionDispatchComponent implements ComponentType {

    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:function_dispatch");

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        FunctionDispatchConfig function = config(config);
        // The port list depends on both the kind and the input count, so changing either one
        // changes the schema.
        return function.kind().schema(function.inputCount());
    }

    @Override
    public ComponentConfig defaultConfig() {
        return new FunctionDispatchConfig(FunctionKind.PRODUCT, 2);
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        // Nothing is carried between evaluations, so every instance gets the same shared empty
        // memory.
        return EmptyComponentMemory.INSTANCE;
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        // Declared pure combinational, so the outputs depend only on the current inputs. This is
        // why the component overrides evaluate rather than step.
        return ComponentSemantics.pureCombinational(schema(config));
    }

    @Override
    public void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        FunctionDispatchConfig function = config(config);
        function.kind().evaluate(function.inputCount(), in, out);
    }

    private static FunctionDispatchConfig config(ComponentConfig config) {
        // This fallback matches defaultConfig.
        return config instanceof FunctionDispatchConfig value ? value : new FunctionDispatchConfig(FunctionKind.PRODUCT, 2);
    }
}
