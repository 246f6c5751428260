/*
 * Describes a configurable constraint by an anchor and a frame for each body plus a set of axes to
 * lock. Every vector and quaternion argument is copied. Null anchors become the zero vector and
 * null frames become the identity rotation.
 */
package com.brabefen.synaxis.foundation.physics.constraint.spec;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;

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
     * Copies the axes into an EnumSet and wraps it as unmodifiable. A null input yields an empty
     * locked set, callers can't change the stored set, and later edits to the caller's set don't
     * affect it.
     */
    private static Set<ConstraintAxis> immutableAxes(Set<ConstraintAxis> axes) {
        EnumSet<ConstraintAxis> copy = EnumSet.noneOf(ConstraintAxis.class);
        if (axes != null) {
            copy.addAll(axes);
        }
        return Collections.unmodifiableSet(copy);
    }
}
