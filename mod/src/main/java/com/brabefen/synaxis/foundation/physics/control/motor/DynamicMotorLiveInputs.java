/*
 * Extra torque that the force control adds each tick; EMPTY adds none.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

public interface DynamicMotorLiveInputs {
    DynamicMotorLiveInputs EMPTY = () -> 0.0;

    double outputTorque();
}
