/*
 * Combines the signals that one sink face receives, keyed by source position and channel, and
 * outputs the strongest. setInput treats zero or less as removal and reports whether anything
 * changed.
 */
package com.brabefen.synaxis.foundation.controllerwire;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class ControllerWireNode {

    private final Map<InputKey, Integer> inputs = new HashMap<>();

    public boolean setInput(InputKey key, int signal) {
        if (signal <= 0)
            return inputs.remove(key) != null;

        Integer previous = inputs.put(key, signal);
        return previous == null || previous != signal;
    }

    public boolean isEmpty() {
        return inputs.isEmpty();
    }

    public int signal() {
        return inputs.values().stream().max(Comparator.naturalOrder()).orElse(0);
    }

    public record InputKey(long sourcePos, String channel) {
    }
}
