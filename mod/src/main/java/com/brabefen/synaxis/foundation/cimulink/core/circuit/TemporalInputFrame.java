/*
 * An immutable snapshot of temporal node input values, taken before any temporal node steps; read
 * throws for a port that was not captured instead of returning null.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.Map;

final class TemporalInputFrame {
    private final Map<PortRef, SignalValue> values;

    TemporalInputFrame(Map<PortRef, SignalValue> values) {
        this.values = Map.copyOf(values);
    }

    SignalValue read(PortRef ref) {
        SignalValue value = values.get(ref);
        if (value == null) {
            throw new IllegalStateException("Temporal input was not captured: " + ref);
        }
        return value;
    }
}
