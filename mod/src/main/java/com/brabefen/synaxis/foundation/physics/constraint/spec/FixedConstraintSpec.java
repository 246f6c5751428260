/*
 * Describes a fixed constraint between two bodies by an anchor on each body and one orientation.
 * The constructor copies both anchors and the orientation, so later edits to the caller's objects
 * don't reach the spec. A null orientation becomes the identity rotation.
 */
package com.brabefen.synaxis.foundation.physics.constraint.spec;

import com.brabefen.synaxis.foundation.physics.BodyId;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record FixedConstraintSpec(
        BodyId bodyA,
        BodyId bodyB,
        Vector3dc anchorA,
        Vector3dc anchorB,
        Quaterniondc orientation
) implements ConstraintSpec {

    public FixedConstraintSpec {
        anchorA = new Vector3d(anchorA);
        anchorB = new Vector3d(anchorB);
        orientation = orientation == null ? new Quaterniond() : new Quaterniond(orientation);
    }
}
