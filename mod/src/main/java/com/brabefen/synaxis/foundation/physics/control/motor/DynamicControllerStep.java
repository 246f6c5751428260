/*
 * Inputs for one controller step: measured value, measured speed, angular flag and time step.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

public record DynamicControllerStep(
    double measuredValue,
    double measuredSpeed,
    boolean angular,
    double timeStep
) {
}
