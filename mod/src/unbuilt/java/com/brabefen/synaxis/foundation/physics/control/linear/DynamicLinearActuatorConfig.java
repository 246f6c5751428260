/*
 * Names the two bodies an actuator links, the block position that owns it, the axis direction and
 * anchor point on each body, and whether its target is a position or a speed.
 */
package com.brabefen.synaxis.foundation.physics.control.linear;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import net.minecraft.core.Direction;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record DynamicLinearActuatorConfig(
        BodyId selfBody,
        BodyId companionBody,
        WorldBlockPos owner,
        Direction selfDirection,
        Direction companionDirection,
        Vector3dc selfAnchor,
        Vector3dc companionAnchor,
        boolean positionMode
) {
    /**
     * Missing directions default to UP and missing anchors to the origin; anchors are copied, so
     * later changes to the caller's vectors do not reach this record.
     */
    public DynamicLinearActuatorConfig {
        selfDirection = selfDirection == null ? Direction.UP : selfDirection;
        companionDirection = companionDirection == null ? Direction.UP : companionDirection;
        selfAnchor = selfAnchor == null ? new Vector3d() : new Vector3d(selfAnchor);
        companionAnchor = companionAnchor == null ? new Vector3d() : new Vector3d(companionAnchor);
    }

    /**
     * Uses UP axes, origin anchors and position mode on.
     */
    public static DynamicLinearActuatorConfig disabled(BodyId selfBody, BodyId companionBody, WorldBlockPos owner) {
        return new DynamicLinearActuatorConfig(
                selfBody,
                companionBody,
                owner,
                Direction.UP,
                Direction.UP,
                new Vector3d(),
                new Vector3d(),
                true
        );
    }
}
