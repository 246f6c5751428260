/*
 * Pairs two bodies with the same anchor and orientation fields, and the same copying, as the fixed
 * spec. It reports participatesInGraph as false, making it the only spec shown that opts out.
 */
package com.brabefen.synaxis.foundation.physics.constraint.spec;

import com.brabefen.synaxis.foundation.physics.BodyId;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record NoContactConstraintSpec(
        BodyId bodyA,
        BodyId bodyB,
        Vector3dc anchorA,
        Vector3dc anchorB,
        Quaterniondc orientation
) implements ConstraintSpec {

    public NoContactConstraintSpec {
        anchorA = new Vector3d(anchorA);
        anchorB = new Vector3d(anchorB);
        orientation = orientation == null ? new Quaterniond() : new Quaterniond(orientation);
    }

    @Override
    public boolean participatesInGraph() {
        return false;
    }
}
