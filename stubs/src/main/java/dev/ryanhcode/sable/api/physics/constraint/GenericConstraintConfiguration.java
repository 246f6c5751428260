// Stand-in for Sable's dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics.constraint;

import java.util.EnumSet;
import java.util.Set;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A six-axis joint between two anchors and frames; the listed axes start locked. */
public record GenericConstraintConfiguration(
        Vector3dc anchorA,
        Vector3dc anchorB,
        Quaterniondc frameA,
        Quaterniondc frameB,
        Set<ConstraintJointAxis> lockedAxes
) implements PhysicsConstraintConfiguration<GenericConstraintHandle> {
    public GenericConstraintConfiguration {
        anchorA = new Vector3d(anchorA);
        anchorB = new Vector3d(anchorB);
        frameA = frameA == null ? new Quaterniond() : new Quaterniond(frameA);
        frameB = frameB == null ? new Quaterniond() : new Quaterniond(frameB);
        lockedAxes = lockedAxes == null || lockedAxes.isEmpty()
                ? Set.of()
                : Set.copyOf(EnumSet.copyOf(lockedAxes));
    }
}
