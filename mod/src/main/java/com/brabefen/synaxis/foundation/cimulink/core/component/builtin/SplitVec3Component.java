/*
 * Stateless component that breaks one VEC3 input into its x, y and z components on three REAL
 * outputs. It ignores its config: the schema is a fixed constant, the default config and the
 * memory are the shared empty instances, and its semantics report it as pure combinational over
 * that schema. Evaluation reads IN once and writes all three outputs, or throws if the value is
 * not a Vec3.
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
import com.brabefen.synaxis.foundation.cimulink.core.signal.InputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.List;

public final class SplitVec3Component implements ComponentType {

    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:vec3/split");

    public static final InputPort IN = new InputPort("in");
    public static final OutputPort X = new OutputPort("x");
    public static final OutputPort Y = new OutputPort("y");
    public static final OutputPort Z = new OutputPort("z");

    /**
     * Built once because no config changes the ports; schema, semantics and evaluate all depend on
     * these names and types.
     */
    private static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(PortDef.input(IN.name(), SignalType.VEC3)),
            List.of(
                    PortDef.output(X.name(), SignalType.REAL),
                    PortDef.output(Y.name(), SignalType.REAL),
                    PortDef.output(Z.name(), SignalType.REAL)
            )
    );

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        // Returns the same schema for any config passed, including null.
        return SCHEMA;
    }

    @Override
    public ComponentConfig defaultConfig() {
        return EmptyComponentConfig.INSTANCE;
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        // No state is needed, so every instance shares the empty memory.
        return EmptyComponentMemory.INSTANCE;
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        return ComponentSemantics.pureCombinational(SCHEMA);
    }

    @Override
    public void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        SignalValue value = in.read(IN);
        // Any value that is not a Vec3, null included, ends in an IllegalStateException before any
        // output is written.
        if (value instanceof SignalValue.Vec3 vec3) {
            out.real(X, vec3.x());
            out.real(Y, vec3.y());
            out.real(Z, vec3.z());
            return;
        }
        throw new IllegalStateException("Expected VEC3 on port " + IN.name());
    }
}
