/*
 * Extends a plant port with input writes that carry a tick number and with output reads, both
 * addressed by port name.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

public interface PhysicsSafePlantPort extends PlantPort {
    void writePhysicsInput(String portName, SignalValue signalValue, long tick);
    SignalValue readPhysicsOutput(String portName);
}
