/*
 * Holds the same fields as the fixed spec, two anchors and one orientation, for a free constraint.
 * Anchors and orientation are copied in the constructor, and a null orientation becomes the
 * identity rotation, while the anchors get no default.
 */
package com.brabefen.synaxis.foundation.physics.constraint.spec;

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
