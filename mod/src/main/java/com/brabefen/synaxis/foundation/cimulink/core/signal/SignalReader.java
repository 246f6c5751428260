/*
 * Reads values by InputPort. An implementer supplies only read, and the default methods unpack it
 * into a primitive or a JOML object. When the stored kind differs from the one asked for, they
 * throw an IllegalStateException that names the port. vec3 and quat copy into the caller's dest,
 * or into a new object when dest is null, and return it.
 */
package com.brabefen.synaxis.foundation.cimulink.core.signal;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public interface SignalReader {
    SignalValue read(InputPort port);

    default double real(InputPort port) {
        return switch (read(port)) {
            case SignalValue.Real real -> real.value();
            // Any other kind reaches this arm; for example, a Bool on the port produces "expected
            // REAL but read BOOLEAN".
            case SignalValue value -> throw wrongType(port.name(), SignalKind.REAL, value);
        };
    }

    default boolean bool(InputPort port) {
        return switch (read(port)) {
            case SignalValue.Bool bool -> bool.value();
            case SignalValue value -> throw wrongType(port.name(), SignalKind.BOOLEAN, value);
        };
    }

    default Vector3d vec3(InputPort port, Vector3d dest) {
        return switch (read(port)) {
            case SignalValue.Vec3 vec3 -> vec3.into(dest);
            case SignalValue value -> throw wrongType(port.name(), SignalKind.VEC3, value);
        };
    }

    default Quaterniond quat(InputPort port, Quaterniond dest) {
        return switch (read(port)) {
            case SignalValue.Quaternion quat -> quat.into(dest);
            case SignalValue value -> throw wrongType(port.name(), SignalKind.QUATERNION, value);
        };
    }

    /**
     * Returns the exception instead of throwing it, so each switch arm can use it in a throw
     * expression.
     */
    private static IllegalStateException wrongType(String port, SignalKind expected, SignalValue value) {
        return new IllegalStateException(
                "Port " + port + " expected " + expected + " but read " + (value == null ? "null" : value.kind())
        );
    }
}
