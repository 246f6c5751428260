/*
 * Describes a generic constraint by an anchor and a frame rotation on each body, plus the set of
 * locked axes. The constructor copies every vector and quaternion, using the origin or identity
 * for null, so the record does not share the caller's mutable objects.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record GenericConstraintSpec(
        BodyId bodyA,
        BodyId bodyB,
        Vector3dc anchorA,
        Vector3dc anchorB,
        Quaterniondc frameA,
        Quaterniondc frameB,
        Set<ConstraintAxis> lockedAxes
) implements ConstraintSpec {
    public GenericConstraintSpec {
        anchorA = anchorA == null ? new Vector3d() : new Vector3d(anchorA);
        anchorB = anchorB == null ? new Vector3d() : new Vector3d(anchorB);
        frameA = frameA == null ? new Quaterniond() : new Quaterniond(frameA);
        frameB = frameB == null ? new Quaterniond() : new Quaterniond(frameB);
        lockedAxes = immutableAxes(lockedAxes);
    }

    /**
     * A null set yields an empty set. Copying into an EnumSet and wrapping it as unmodifiable
     * detaches the stored axes from the caller's set.
     */
    private static Set<ConstraintAxis> immutableAxes(Set<ConstraintAxis> axes) {
        EnumSet<ConstraintAxis> copy = EnumSet.noneOf(ConstraintAxis.class);
        if (axes != null) {
            copy.addAll(axes);
        }
        return Collections.unmodifiableSet(copy);
    }
}
