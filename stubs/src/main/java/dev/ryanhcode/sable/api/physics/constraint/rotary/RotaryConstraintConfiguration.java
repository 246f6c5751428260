// Stand-in for Sable's dev.ryanhcode.sable.api.physics.constraint.rotary.RotaryConstraintConfiguration: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics.constraint.rotary;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A hinge between two anchors, turning about normalA on A and normalB on B. */
public record RotaryConstraintConfiguration(Vector3dc anchorA, Vector3dc anchorB, Vector3dc normalA, Vector3dc normalB)
        implements PhysicsConstraintConfiguration<RotaryConstraintHandle> {
    public RotaryConstraintConfiguration {
        anchorA = new Vector3d(anchorA);
        anchorB = new Vector3d(anchorB);
        normalA = new Vector3d(normalA);
        normalB = new Vector3d(normalB);
    }
}
