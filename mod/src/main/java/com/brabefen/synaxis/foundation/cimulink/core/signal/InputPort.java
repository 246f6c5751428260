/*
 * Wraps the name that SignalReader looks a value up by; the constructor routes it through
 * CimulinkNames.requireName.
 */
package com.brabefen.synaxis.foundation.cimulink.core.signal;

import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;

public record InputPort(String name) {
    public InputPort {
        name = CimulinkNames.requireName(name, "input port");
    }
}
