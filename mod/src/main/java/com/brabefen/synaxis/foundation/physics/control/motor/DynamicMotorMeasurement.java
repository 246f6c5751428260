/*
 * Angle and speed of the body pair, as returned by the kinematics.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

public record DynamicMotorMeasurement(double angle, double speed) {
}
