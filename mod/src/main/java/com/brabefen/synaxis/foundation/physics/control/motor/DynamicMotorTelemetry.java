/*
 * Last angle, speed, output torque and companion sequence; EMPTY is all zero.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

public record DynamicMotorTelemetry(double angle, double speed, double outputTorque, long sequence) {
    public static final DynamicMotorTelemetry EMPTY = new DynamicMotorTelemetry(0.0, 0.0, 0.0, 0L);
}
