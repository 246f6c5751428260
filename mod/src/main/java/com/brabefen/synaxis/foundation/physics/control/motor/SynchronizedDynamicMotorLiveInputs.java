/*
 * Holds an output torque in a volatile field so one thread can publish it and another can read it,
 * storing non-finite values as zero.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

public final class SynchronizedDynamicMotorLiveInputs implements DynamicMotorLiveInputs {

    private volatile double outputTorque;

    @Override
    public double outputTorque() {
        return outputTorque;
    }

    public void setOutputTorque(double outputTorque) {
        this.outputTorque = Double.isFinite(outputTorque) ? outputTorque : 0.0;
    }
}
