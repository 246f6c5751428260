/*
 * Static helpers for components whose number of inputs is configurable. They clamp the requested
 * count to a range, derive port names "in0", "in1", and so on, and build matching input port
 * lists. They also pad or trim per-input setting lists to a fixed size. Every list is returned
 * through List.copyOf, so callers get unmodifiable lists.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;

import java.util.ArrayList;
import java.util.List;

public final class BoundedFamilySupport {

    private BoundedFamilySupport() {
    }

    /**
     * Clamps into [min, max]: a request of 9 with min 2 and max 6 gives 6, and a request of -1
     * gives 2. If min exceeds max, the result is min.
     */
    public static int clampInputCount(int requested, int min, int max) {
        return Math.max(min, Math.min(max, requested));
    }

    public static String inputName(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("Input index must be non-negative");
        }
        return "in" + index;
    }

    public static List<PortDef> indexedInputs(int count, SignalType type) {
        List<PortDef> inputs = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            inputs.add(PortDef.input(inputName(i), type));
        }
        return List.copyOf(inputs);
    }

    /**
     * Builds exactly size entries. Position i takes weights[i] when the list is non-null, long
     * enough, and holds a non-null finite number; otherwise it takes fallback. For example, [1.0,
     * NaN] with size 3 and fallback 0.5 gives [1.0, 0.5, 0.5], and entries past size are dropped.
     */
    public static List<Double> sanitizeWeights(List<Double> weights, int size, double fallback) {
        List<Double> sanitized = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            double value = fallback;
            if (weights != null && i < weights.size()) {
                Double candidate = weights.get(i);
                if (candidate != null && Double.isFinite(candidate)) {
                    value = candidate;
                }
            }
            sanitized.add(value);
        }
        return List.copyOf(sanitized);
    }

    /**
     * Pads and trims like sanitizeWeights, but for booleans: only a null list, a null entry or a
     * missing position takes the fallback.
     */
    public static List<Boolean> sanitizeFlags(List<Boolean> flags, int size, boolean fallback) {
        List<Boolean> sanitized = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            boolean value = fallback;
            if (flags != null && i < flags.size()) {
                Boolean candidate = flags.get(i);
                if (candidate != null) {
                    value = candidate;
                }
            }
            sanitized.add(value);
        }
        return List.copyOf(sanitized);
    }
}
