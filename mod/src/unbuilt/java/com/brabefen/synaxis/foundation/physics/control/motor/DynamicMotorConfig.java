/*
 * Names the self and companion bodies, the owning block position, the motor and companion facings,
 * and whether the motor regulates angle or speed.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import net.minecraft.core.Direction;

public record DynamicMotorConfig(
    BodyId selfBody,
    BodyId companionBody,
    WorldBlockPos owner,
    Direction motorDirection,
    Direction companionDirection,
    boolean angleMode
) {
    /**
     * Builds a speed-mode config for the given bodies and owner, with both facings UP.
     */
    public static DynamicMotorConfig disabled(BodyId selfBody, BodyId companionBody, WorldBlockPos owner) {
        return new DynamicMotorConfig(selfBody, companionBody, owner, Direction.UP, Direction.UP, false);
    }
}
