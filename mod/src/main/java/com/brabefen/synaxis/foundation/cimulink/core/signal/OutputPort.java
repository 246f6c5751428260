/*
 * Wraps the name that SignalWriter stores a value under; the constructor routes it through
 * CimulinkNames.requireName.
 */
package com.brabefen.synaxis.foundation.cimulink.core.signal;

import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;

public record OutputPort(String name) {
    public OutputPort {
        name = CimulinkNames.requireName(name, "output port");
    }
}
