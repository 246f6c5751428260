/*
 * Holds what one linear actuator joint needs: its two bodies, a facing direction and anchor point
 * for each, and whether the target is a position. The compact constructor turns missing directions
 * into UP and missing anchors into the origin. It copies given anchors into new vectors, so later
 * changes to the caller's vector don't reach the record.
 */
package com.brabefen.synaxis.foundation.physics.control.linear;

import com.brabefen.synaxis.foundation.physics.BodyId;

import net.minecraft.core.Direction;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record DynamicLinearActuatorConfig(
    BodyId selfBody,
    BodyId companionBody,
    Direction selfDirection,
    Direction companionDirection,
    Vector3dc selfAnchor,
    Vector3dc companionAnchor,
    boolean positionMode
) {
    public DynamicLinearActuatorConfig {
        selfDirection = selfDirection == null ? Direction.UP : selfDirection;
        companionDirection = companionDirection == null ? Direction.UP : companionDirection;
        selfAnchor = selfAnchor == null
            ? new Vector3d()
            : new Vector3d(selfAnchor);
        companionAnchor = companionAnchor == null
            ? new Vector3d()
            : new Vector3d(companionAnchor);
    }

    /**
     * Position mode, with zero anchors and UP directions on both sides.
     */
    public static DynamicLinearActuatorConfig disabled(BodyId selfBody, BodyId companionBody) {
        return new DynamicLinearActuatorConfig(
            selfBody, companionBody, Direction.UP, Direction.UP,
            new Vector3d(), new Vector3d(), true
        );
    }
}
