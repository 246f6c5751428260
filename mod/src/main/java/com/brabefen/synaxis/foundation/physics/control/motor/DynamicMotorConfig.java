/*
 * Names a motor's two bodies and their facing directions, and says whether the target is an angle;
 * disabled() gives UP directions in speed mode.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

import com.brabefen.synaxis.foundation.physics.BodyId;

import net.minecraft.core.Direction;

public record DynamicMotorConfig(
    BodyId selfBody,
    BodyId companionBody,
    Direction motorDirection,
    Direction companionDirection,
    boolean angleMode
) {
    public static DynamicMotorConfig disabled(BodyId selfBody, BodyId companionBody) {
        return new DynamicMotorConfig(
            selfBody, companionBody, Direction.UP, Direction.UP, false
        );
    }
}
