/*
 * Defines four vector adapter behaviours, each with both its port layout and its evaluation. The
 * compose modes read REAL ports x, y, z (and w for quaternions) and write one VEC3 or QUATERNION
 * to out; the split modes do the reverse, starting from in. schema and evaluate switch on the same
 * constant, so the ports one declares are the ones the other reads and writes. Changing one
 * without the other would make evaluate use ports the schema lacks. The codec stores the lowercase
 * constant name and parses leniently, falling back to COMPOSE_VEC3.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.InputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.List;
import java.util.Locale;

public enum VectorAdapterMode {
    COMPOSE_VEC3,
    SPLIT_VEC3,
    COMPOSE_QUATERNION,
    SPLIT_QUATERNION;

    /**
     * Encoding writes SPLIT_QUATERNION as "split_quaternion", and decoding goes through parse, so
     * a round trip returns the same constant.
     */
    public static final Codec<VectorAdapterMode> CODEC = Codec.STRING.xmap(
            VectorAdapterMode::parse,
            value -> value.name().toLowerCase(Locale.ROOT)
    );

    /**
     * Inputs and outputs reuse the names x, y, z and w, but no mode declares a name as both:
     * compose modes take them as inputs and split modes give them as outputs.
     */
    private static final InputPort IN = new InputPort("in");
    private static final InputPort X_IN = new InputPort("x");
    private static final InputPort Y_IN = new InputPort("y");
    private static final InputPort Z_IN = new InputPort("z");
    private static final InputPort W_IN = new InputPort("w");

    private static final OutputPort OUT = new OutputPort("out");
    private static final OutputPort X_OUT = new OutputPort("x");
    private static final OutputPort Y_OUT = new OutputPort("y");
    private static final OutputPort Z_OUT = new OutputPort("z");
    private static final OutputPort W_OUT = new OutputPort("w");

    public ComponentSchema schema() {
        return switch (this) {
            case COMPOSE_VEC3 -> ComponentSchema.of(
                    List.of(
                            PortDef.input(X_IN.name(), SignalType.REAL),
                            PortDef.input(Y_IN.name(), SignalType.REAL),
                            PortDef.input(Z_IN.name(), SignalType.REAL)
                    ),
                    List.of(PortDef.output(OUT.name(), SignalType.VEC3))
            );
            case SPLIT_VEC3 -> ComponentSchema.of(
                    List.of(PortDef.input(IN.name(), SignalType.VEC3)),
                    List.of(
                            PortDef.output(X_OUT.name(), SignalType.REAL),
                            PortDef.output(Y_OUT.name(), SignalType.REAL),
                            PortDef.output(Z_OUT.name(), SignalType.REAL)
                    )
            );
            case COMPOSE_QUATERNION -> ComponentSchema.of(
                    List.of(
                            PortDef.input(X_IN.name(), SignalType.REAL),
                            PortDef.input(Y_IN.name(), SignalType.REAL),
                            PortDef.input(Z_IN.name(), SignalType.REAL),
                            PortDef.input(W_IN.name(), SignalType.REAL)
                    ),
                    List.of(PortDef.output(OUT.name(), SignalType.QUATERNION))
            );
            case SPLIT_QUATERNION -> ComponentSchema.of(
                    List.of(PortDef.input(IN.name(), SignalType.QUATERNION)),
                    List.of(
                            PortDef.output(X_OUT.name(), SignalType.REAL),
                            PortDef.output(Y_OUT.name(), SignalType.REAL),
                            PortDef.output(Z_OUT.name(), SignalType.REAL),
                            PortDef.output(W_OUT.name(), SignalType.REAL)
                    )
            );
        };
    }

    public void evaluate(SignalReader in, SignalWriter out) {
        switch (this) {
            // Components go into the constructor in x, y, z order, so the argument order fixes
            // which port feeds which component.
            case COMPOSE_VEC3 -> out.write(OUT, new SignalValue.Vec3(
                    in.real(X_IN),
                    in.real(Y_IN),
                    in.real(Z_IN)
            ));
            case SPLIT_VEC3 -> {
                // Throws IllegalStateException naming port "in" if the value is not a Vec3, null
                // included, before any output is written.
                SignalValue.Vec3 vec3 = requireVec3(in.read(IN));
                out.real(X_OUT, vec3.x());
                out.real(Y_OUT, vec3.y());
                out.real(Z_OUT, vec3.z());
            }
            case COMPOSE_QUATERNION -> out.write(OUT, new SignalValue.Quaternion(
                    in.real(X_IN),
                    in.real(Y_IN),
                    in.real(Z_IN),
                    in.real(W_IN)
            ));
            case SPLIT_QUATERNION -> {
                SignalValue.Quaternion quaternion = requireQuaternion(in.read(IN));
                out.real(X_OUT, quaternion.x());
                out.real(Y_OUT, quaternion.y());
                out.real(Z_OUT, quaternion.z());
                out.real(W_OUT, quaternion.w());
            }
        }
    }

    private static SignalValue.Vec3 requireVec3(SignalValue value) {
        if (value instanceof SignalValue.Vec3 vec3) {
            return vec3;
        }
        throw new IllegalStateException("Expected VEC3 on port " + IN.name());
    }

    /**
     * Does the same check for quaternions; the message names the shared input port "in".
     */
    private static SignalValue.Quaternion requireQuaternion(SignalValue value) {
        if (value instanceof SignalValue.Quaternion quaternion) {
            return quaternion;
        }
        throw new IllegalStateException("Expected QUATERNION on port " + IN.name());
    }

    /**
     * Parses loosely: " Split-Vec3 " is trimmed, has its hyphen turned into an underscore and is
     * uppercased to SPLIT_VEC3. Null, blank or unknown text such as "vec4" gives COMPOSE_VEC3
     * instead of an error, so a bad stored mode loads as the default.
     */
    private static VectorAdapterMode parse(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return COMPOSE_VEC3;
        }
        String normalized = encoded.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        try {
            return VectorAdapterMode.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return COMPOSE_VEC3;
        }
    }
}
