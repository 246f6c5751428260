/*
 * Supplies fixed gain presets chosen by mode: angle mode gets larger presets than speed mode, both
 * for the force controller's gains and for the joint's proportional and derivative pair.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

public final class DynamicMotorControllerProfiles {
    private static final DynamicControllerGains FORCE_SPEED = new DynamicControllerGains(10.0, 0.0, 0.0);
    private static final DynamicControllerGains FORCE_ANGLE = new DynamicControllerGains(24.0, 0.0, 14.0);
    private static final DynamicMotorJointGains JOINT_SPEED = new DynamicMotorJointGains(40.0, 2.5);
    private static final DynamicMotorJointGains JOINT_ANGLE = new DynamicMotorJointGains(400.0, 25.0);

    private DynamicMotorControllerProfiles() {
    }

    public static DynamicControllerGains force(boolean angleMode) {
        return angleMode ? FORCE_ANGLE : FORCE_SPEED;
    }

    public static DynamicMotorJointGains joint(boolean angleMode) {
        return angleMode ? JOINT_ANGLE : JOINT_SPEED;
    }

    /**
     * Proportional and derivative pair for joint drive; unlike DynamicControllerGains, these
     * values are not sanitized.
     */
    public record DynamicMotorJointGains(double proportional, double derivative) {
    }
}
