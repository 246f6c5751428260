package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class BusMemory implements ComponentMemory {

    private final Map<String, SignalValue> lastWrittenInputs = new LinkedHashMap<>();

    public Optional<SignalValue> lastWritten(BusPortSpec spec) {
        return Optional.ofNullable(lastWrittenInputs.get(key(spec)));
    }

    public void rememberWritten(BusPortSpec spec, SignalValue value) {
        if (spec == null || value == null) {
            return;
        }
        lastWrittenInputs.put(key(spec), value);
    }

    private static String key(BusPortSpec spec) {
        return spec == null ? "" : BusPortSpec.normalizeHumanName(spec.humanName());
    }
}
