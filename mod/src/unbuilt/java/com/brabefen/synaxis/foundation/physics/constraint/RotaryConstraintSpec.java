/*
 * Describes a rotary constraint by an anchor and a normal vector on each body. The constructor
 * copies each vector, using the origin for a null anchor and +Y (0, 1, 0) for a null normal.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import com.brabefen.synaxis.foundation.physics.BodyId;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record RotaryConstraintSpec(
        BodyId bodyA,
        BodyId bodyB,
        Vector3dc anchorA,
        Vector3dc anchorB,
        Vector3dc normalA,
        Vector3dc normalB
) implements ConstraintSpec {
    public RotaryConstraintSpec {
        anchorA = anchorA == null ? new Vector3d() : new Vector3d(anchorA);
        anchorB = anchorB == null ? new Vector3d() : new Vector3d(anchorB);
        normalA = normalA == null ? new Vector3d(0.0, 1.0, 0.0) : new Vector3d(normalA);
        normalB = normalB == null ? new Vector3d(0.0, 1.0, 0.0) : new Vector3d(normalB);
    }
}
