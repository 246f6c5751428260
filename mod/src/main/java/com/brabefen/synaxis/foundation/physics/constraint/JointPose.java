/*
 * Position and orientation of a joint in a body's local space; the constructor copies both inputs
 * and substitutes the origin or an identity rotation when either is null.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record JointPose(Vector3dc localPosition, Quaterniondc localOrientation) {
    public JointPose {
        localPosition = localPosition == null ? new Vector3d() : new Vector3d(localPosition);
        localOrientation = localOrientation == null ? new Quaterniond() : new Quaterniond(localOrientation);
    }

    /**
     * Builds a pose with an identity orientation.
     */
    public static JointPose at(Vector3dc localPosition) {
        return new JointPose(localPosition, new Quaterniond());
    }
}
