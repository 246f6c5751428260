/*
 * Stores the signals feeding one controller-wire node, keyed by source position, channel and
 * source body, and outputs the strongest of them.
 */
package com.brabefen.synaxis.foundation.controllerwire;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class ControllerWireNode {
    private final Map<InputKey, Integer> inputs = new HashMap<>();

    public boolean setInput(InputKey key, int signal) {
        // A signal of zero or less deletes the key rather than storing it, so isEmpty stays
        // accurate, and the method returns true only if the stored map changed.
        if (signal <= 0) {
            return inputs.remove(key) != null;
        }
        Integer previous = inputs.put(key, signal);
        // Returns true for a new key or a new value: storing 5 over 5 gives false, and storing 7
        // over 5 gives true.
        return previous == null || previous != signal;
    }

    public boolean isEmpty() {
        return inputs.isEmpty();
    }

    public int signal() {
        return inputs.values().stream()
                .max(Comparator.naturalOrder())
                .orElse(0);
    }

    public record InputKey(long sourcePos, String channel, BodyId sourceBody) {
    }
}
