/*
 * Per-step snapshot of the measured distance and speed, the commanded goal position and the body
 * sequence number.
 */
package com.brabefen.synaxis.foundation.physics.control.linear;

public record DynamicLinearActuatorTelemetry(double distance, double speed, double commandedPosition, long sequence) {
    public static final DynamicLinearActuatorTelemetry EMPTY = new DynamicLinearActuatorTelemetry(0.0, 0.0, 0.0, 0L);
}
