/*
 * Extends a plant port with direct writes of input signals and reads of output signals, each
 * addressed by port name.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

public interface GameThreadPlantPort extends PlantPort {
    void applyInput(String portName, SignalValue signalValue);
    SignalValue readOutput(String portName);
}
