// Stand-in for Sable's dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Locks all six axes between two anchors; orientation is the relative rotation of B in A. */
public record FixedConstraintConfiguration(Vector3dc anchorA, Vector3dc anchorB, Quaterniondc orientation)
        implements PhysicsConstraintConfiguration<PhysicsConstraintHandle> {
    public FixedConstraintConfiguration {
        anchorA = new Vector3d(anchorA);
        anchorB = new Vector3d(anchorB);
        orientation = orientation == null ? new Quaterniond() : new Quaterniond(orientation);
    }
}
