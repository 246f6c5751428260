/*
 * Holds the joint motor settings for a linear actuator; DEFAULT has contacts off, zero stiffness
 * and damping, no force cap, and extension limits from 0 to 16.
 */
package com.brabefen.synaxis.foundation.physics.control.linear;

public record DynamicLinearActuatorJointConfig(
        boolean contactsEnabled,
        double stiffness,
        double damping,
        boolean hasMaxForce,
        double maxForce,
        double minExtension,
        double maxExtension
) {
    public static final DynamicLinearActuatorJointConfig DEFAULT = new DynamicLinearActuatorJointConfig(
            false,
            0.0,
            0.0,
            false,
            0.0,
            0.0,
            16.0
    );
}
