/*
 * Remembers the last signal value written for each pair of bus port and target endpoint, so a
 * later call can look it up.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class BusMemory implements ComponentMemory {

    /**
     * Keys come from key(), and the map keeps insertion order.
     */
    private final Map<String, SignalValue> lastWrittenInputs = new LinkedHashMap<>();

    public Optional<SignalValue> lastWritten(BusPortSpec spec, EndpointId target) {
        return Optional.ofNullable(lastWrittenInputs.get(key(spec, target)));
    }

    public void rememberWritten(BusPortSpec spec, EndpointId target, SignalValue value) {
        // A null spec or value stores nothing. A null target is still accepted and appears as
        // "null" in the key.
        if (spec == null || value == null) {
            return;
        }
        lastWrittenInputs.put(key(spec, target), value);
    }

    private static String key(BusPortSpec spec, EndpointId target) {
        // Example: a spec named "Pump:Flow" with target T gives "pump:flow@" followed by T's
        // string form. Specs that differ only in case therefore share one entry.
        return (spec == null ? "" : BusPortSpec.normalizeHumanName(spec.humanName())) + "@" + target;
    }
}
