/*
 * Builds generic constraint specs that leave exactly one axis free by locking every other
 * ConstraintAxis constant, and supplies fixed locked-axis sets for slider and hinge setups. The
 * check for linear or angular axes relies on the enum constant names. Each built spec goes through
 * the GenericConstraintSpec constructor, which copies its inputs.
 */
package com.brabefen.synaxis.foundation.physics.constraint.spec;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;

import java.util.EnumSet;
import java.util.Set;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public final class GenericConstraintSpecs {

    private GenericConstraintSpecs() {
    }

    public static GenericConstraintSpec singleLinearAxis(
            BodyId bodyA,
            BodyId bodyB,
            Vector3dc anchorA,
            Vector3dc anchorB,
            Quaterniondc frameA,
            Quaterniondc frameB,
            ConstraintAxis freeAxis
    ) {
        // Accepts only constants whose name starts with LINEAR_. A null axis is rejected here with
        // IllegalArgumentException instead of failing later.
        if (freeAxis == null || !freeAxis.name().startsWith("LINEAR_")) {
            throw new IllegalArgumentException("Free axis must be linear");
        }

        // Starts from every ConstraintAxis constant and removes the free one. With LINEAR_X free,
        // all angular axes and the remaining linear axes end up locked.
        EnumSet<ConstraintAxis> lockedAxes = EnumSet.allOf(ConstraintAxis.class);
        lockedAxes.remove(freeAxis);
        return new GenericConstraintSpec(bodyA, bodyB, anchorA, anchorB, frameA, frameB, lockedAxes);
    }

    public static GenericConstraintSpec singleLinearX(
            BodyId bodyA,
            BodyId bodyB,
            Vector3dc anchorA,
            Vector3dc anchorB,
            Quaterniondc frameA,
            Quaterniondc frameB
    ) {
        return singleLinearAxis(bodyA, bodyB, anchorA, anchorB, frameA, frameB, ConstraintAxis.LINEAR_X);
    }

    public static GenericConstraintSpec singleAngularAxis(
            BodyId bodyA,
            BodyId bodyB,
            Vector3dc anchorA,
            Vector3dc anchorB,
            Quaterniondc frameA,
            Quaterniondc frameB,
            ConstraintAxis freeAxis
    ) {
        // Same check as the linear builder but for the ANGULAR_ prefix, so passing a linear axis
        // here throws.
        if (freeAxis == null || !freeAxis.name().startsWith("ANGULAR_")) {
            throw new IllegalArgumentException("Free axis must be angular");
        }

        EnumSet<ConstraintAxis> lockedAxes = EnumSet.allOf(ConstraintAxis.class);
        lockedAxes.remove(freeAxis);
        return new GenericConstraintSpec(bodyA, bodyB, anchorA, anchorB, frameA, frameB, lockedAxes);
    }

    public static GenericConstraintSpec singleAngularX(
            BodyId bodyA,
            BodyId bodyB,
            Vector3dc anchorA,
            Vector3dc anchorB,
            Quaterniondc frameA,
            Quaterniondc frameB
    ) {
        return singleAngularAxis(bodyA, bodyB, anchorA, anchorB, frameA, frameB, ConstraintAxis.ANGULAR_X);
    }

    /**
     * Locks the Y and Z linear axes and all three angular axes, leaving LINEAR_X out of the set.
     * Set.of returns an immutable set rather than an EnumSet, but the spec constructor copies it
     * into one.
     */
    public static Set<ConstraintAxis> sliderLockedAxes() {
        return Set.of(
                ConstraintAxis.LINEAR_Y,
                ConstraintAxis.LINEAR_Z,
                ConstraintAxis.ANGULAR_X,
                ConstraintAxis.ANGULAR_Y,
                ConstraintAxis.ANGULAR_Z
        );
    }

    /**
     * Same as the slider set except that LINEAR_X is locked and ANGULAR_X is left out, so only
     * rotation about X stays free.
     */
    public static Set<ConstraintAxis> hingeLockedAxes() {
        return Set.of(
                ConstraintAxis.LINEAR_X,
                ConstraintAxis.LINEAR_Y,
                ConstraintAxis.LINEAR_Z,
                ConstraintAxis.ANGULAR_Y,
                ConstraintAxis.ANGULAR_Z
        );
    }
}
