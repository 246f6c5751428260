/*
 * Describes a free constraint with the same fields as the fixed one: two bodies, an anchor on each
 * and an orientation. The constructor copies both anchors and uses identity for a null
 * orientation.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import com.brabefen.synaxis.foundation.physics.BodyId;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record FreeConstraintSpec(
        BodyId bodyA,
        BodyId bodyB,
        Vector3dc anchorA,
        Vector3dc anchorB,
        Quaterniondc orientation
) implements ConstraintSpec {
    public FreeConstraintSpec {
        anchorA = new Vector3d(anchorA);
        anchorB = new Vector3d(anchorB);
        orientation = orientation == null ? new Quaterniond() : new Quaterniond(orientation);
    }
}
