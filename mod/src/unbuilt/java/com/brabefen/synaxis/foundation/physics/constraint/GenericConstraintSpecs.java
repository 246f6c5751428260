/*
 * Helpers that build GenericConstraintSpec sliders, where every axis except one is locked.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.EnumSet;
import java.util.Set;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public final class GenericConstraintSpecs {
    private GenericConstraintSpecs() {
    }

    /**
     * Builds the locked set as every ConstraintAxis value minus the free axis. The free axis is
     * accepted only when its enum name starts with LINEAR_, and a null axis is rejected with the
     * same exception.
     */
    public static GenericConstraintSpec singleLinearAxis(
            BodyId bodyA,
            BodyId bodyB,
            Vector3dc anchorA,
            Vector3dc anchorB,
            Quaterniondc frameA,
            Quaterniondc frameB,
            ConstraintAxis freeAxis
    ) {
        if (freeAxis == null || !freeAxis.name().startsWith("LINEAR_")) {
            throw new IllegalArgumentException("Free axis must be linear");
        }

        EnumSet<ConstraintAxis> lockedAxes = EnumSet.allOf(ConstraintAxis.class);
        lockedAxes.remove(freeAxis);
        return new GenericConstraintSpec(bodyA, bodyB, anchorA, anchorB, frameA, frameB, lockedAxes);
    }

    /**
     * Leaves only LINEAR_X free, so every other axis of the enum is locked.
     */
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

    /**
     * Returns an immutable set that leaves LINEAR_X out. Because it names its five axes
     * explicitly, it equals the locked set of singleLinearX only if ConstraintAxis has exactly
     * these six values.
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
}
