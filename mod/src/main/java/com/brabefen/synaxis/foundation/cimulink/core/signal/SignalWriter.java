/*
 * Writes values by OutputPort. An implementer supplies only write, and the default methods box a
 * primitive or JOML value into the matching SignalValue record first.
 */
package com.brabefen.synaxis.foundation.cimulink.core.signal;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public interface SignalWriter {
    void write(OutputPort port, SignalValue value);

    default void real(OutputPort port, double value) {
        write(port, new SignalValue.Real(value));
    }

    default void bool(OutputPort port, boolean value) {
        write(port, new SignalValue.Bool(value));
    }

    /**
     * Through the SignalValue constructors, a null vector is written as (0, 0, 0) and a null
     * quaternion as the identity.
     */
    default void vec3(OutputPort port, Vector3dc value) {
        write(port, new SignalValue.Vec3(value));
    }

    default void quat(OutputPort port, Quaterniondc value) {
        write(port, new SignalValue.Quaternion(value));
    }
}
