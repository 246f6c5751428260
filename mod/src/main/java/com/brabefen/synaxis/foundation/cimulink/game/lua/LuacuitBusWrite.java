/*
 * Holds one request from a script to set a named port on a named device to a signal value. The
 * constructor rejects a missing or blank name and a missing value.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

public record LuacuitBusWrite(
    String deviceName,
    String portName,
    SignalValue value
) {
    public LuacuitBusWrite {
        if (deviceName == null || deviceName.isBlank()) {
            throw new IllegalArgumentException("Luacuit bus write requires a device name");
        }
        if (portName == null || portName.isBlank()) {
            throw new IllegalArgumentException("Luacuit bus write requires a port name");
        }
        if (value == null) {
            throw new IllegalArgumentException("Luacuit bus write requires a signal value");
        }
        // Trimming runs after the blank checks, so " motor " is stored as "motor", while a name
        // made only of spaces has already been rejected above.
        deviceName = deviceName.trim();
        portName = portName.trim();
    }
}
