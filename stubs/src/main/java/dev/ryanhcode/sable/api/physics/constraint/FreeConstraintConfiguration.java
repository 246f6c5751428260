// Stand-in for Sable's dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Links two bodies without locking any axis (used to hold contact settings between them). */
public record FreeConstraintConfiguration(Vector3dc anchorA, Vector3dc anchorB, Quaterniondc orientation)
        implements PhysicsConstraintConfiguration<PhysicsConstraintHandle> {
    public FreeConstraintConfiguration {
        anchorA = new Vector3d(anchorA);
        anchorB = new Vector3d(anchorB);
        orientation = orientation == null ? new Quaterniond() : new Quaterniond(orientation);
    }
}
