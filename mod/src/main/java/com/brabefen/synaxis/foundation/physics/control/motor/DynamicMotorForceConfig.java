/*
 * Force-drive flags for counter torque and gravity offset; DEFAULT turns both off.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

public record DynamicMotorForceConfig(boolean shouldCounter, boolean eliminateGravity) {
    public static final DynamicMotorForceConfig DEFAULT = new DynamicMotorForceConfig(false, false);
}
