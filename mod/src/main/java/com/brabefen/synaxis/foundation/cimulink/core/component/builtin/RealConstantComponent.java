/*
 * Defines a source component type with no inputs, no settings beyond one number, and no memory.
 * Its schema is one shared instance that does not depend on the config. semantics() wraps that
 * same schema as a source, so the declared ports and the written port always agree. Evaluation
 * reads nothing from the SignalReader and only writes the configured REAL value to "out".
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
 * Source component with no inputs that writes its configured real value on every evaluation.
 */
public final class RealConstantComponent implements ComponentType {

    /**
     * Key that ComponentConfigCodecs uses to find this type's config codec, so changing this text
     * changes which stored configs match the type.
     */
    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:real/constant");
    /**
     * The schema port is built from this handle's name, so the schema and evaluate() both refer to
     * the same "out" port.
     */
    public static final OutputPort OUT = new OutputPort("out");

    private static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(),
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
        // Builds a new config on each call. Its value of 0.0 matches what evaluate() writes when
        // it receives a config of another class.
        return new RealConstantConfig(0.0D);
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        // Nothing is kept between evaluations, so every instance shares the single empty memory
        // whatever its config.
        return EmptyComponentMemory.INSTANCE;
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        return ComponentSemantics.source(SCHEMA);
    }

    @Override
    public void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        // Any config that is not a RealConstantConfig writes 0.0.
        out.real(OUT, config instanceof RealConstantConfig constant ? constant.value() : 0.0D);
    }
}
