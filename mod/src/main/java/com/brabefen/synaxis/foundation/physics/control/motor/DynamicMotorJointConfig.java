/*
 * Joint-drive settings; stiffness and damping are base values that DynamicMotorJointControl scales
 * by inertia.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

public record DynamicMotorJointConfig(
    boolean eliminateGravity,
    boolean contactsEnabled,
    double stiffness,
    double damping
) {
    public static final DynamicMotorJointConfig DEFAULT = new DynamicMotorJointConfig(false, false, 0.0, 0.0);
}
