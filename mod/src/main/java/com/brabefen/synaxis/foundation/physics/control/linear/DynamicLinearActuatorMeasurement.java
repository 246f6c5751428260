/*
 * One reading of the anchor separation along the actuator axis and its rate of change.
 */
package com.brabefen.synaxis.foundation.physics.control.linear;

public record DynamicLinearActuatorMeasurement(double distance, double speed) {
    public static final DynamicLinearActuatorMeasurement ZERO = new DynamicLinearActuatorMeasurement(0.0, 0.0);
}
