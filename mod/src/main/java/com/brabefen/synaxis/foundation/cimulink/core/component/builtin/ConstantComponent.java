/*
 * Source component with no inputs and a single "out" port whose signal type follows the mode of
 * its ConstantConfig. Each evaluation writes the configured value to that port. It keeps no state,
 * and any config that is not a ConstantConfig is treated as the default real constant 0.0.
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
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.List;

public final class ConstantComponent implements ComponentType {

    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:constant");
    public static final OutputPort OUT = new OutputPort("out");

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        // The port type is taken from the config's mode, so two constants with different modes
        // produce different schemas.
        ConstantConfig constant = config(config);
        return ComponentSchema.of(
                List.of(),
                List.of(PortDef.output(OUT.name(), constant.signalMode().signalType()))
        );
    }

    @Override
    public ComponentConfig defaultConfig() {
        return ConstantConfig.DEFAULT;
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        return EmptyComponentMemory.INSTANCE;
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        // Declared as a source and built from the same per-config schema, since it has no inputs
        // to read.
        return ComponentSemantics.source(schema(config));
    }

    @Override
    public void evaluate(
            EvalContext ctx,
            ComponentConfig config,
            ComponentMemory memory,
            SignalReader in,
            SignalWriter out
    ) {
        // ConstantConfig.value() builds the signal variant matching the mode, so the written value
        // agrees with the type that schema declares for OUT.
        out.write(OUT, config(config).value());
    }

    /**
     * Never throws. A null config fails the instanceof test just like a foreign one, so both get
     * DEFAULT.
     */
    private static ConstantConfig config(ComponentConfig config) {
        return config instanceof ConstantConfig constant ? constant : ConstantConfig.DEFAULT;
    }
}
