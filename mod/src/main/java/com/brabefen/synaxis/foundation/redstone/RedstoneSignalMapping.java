/*
 * Converts between a 0–15 redstone strength and a value in a min..max range, in both directions,
 * replacing non-finite bounds with 0 and 15.
 */
package com.brabefen.synaxis.foundation.redstone;

public final class RedstoneSignalMapping {
    private static final double DEFAULT_MIN = 0.0d;
    private static final double DEFAULT_MAX = 15.0d;

    private RedstoneSignalMapping() {
    }

    public static double inputValue(int signal, double min, double max) {
        double safeMin = finiteOr(min, DEFAULT_MIN);
        double safeMax = finiteOr(max, DEFAULT_MAX);
        // Example: signal 6 with range 0..10 gives a ratio of 0.4 and a value of 4.0; signals
        // above 15 clamp to max.
        double ratio = clamp(signal / 15.0d);
        return safeMin + (safeMax - safeMin) * ratio;
    }

    public static int outputStrength(double value, double min, double max) {
        if (!Double.isFinite(value)) {
            return 0;
        }
        double safeMin = finiteOr(min, DEFAULT_MIN);
        double safeMax = finiteOr(max, DEFAULT_MAX);
        // Equal bounds would divide by zero, so the result becomes a step: full strength at or
        // above the bound, otherwise 0.
        if (Double.compare(safeMin, safeMax) == 0) {
            return value >= safeMax ? 15 : 0;
        }
        double ratio = (value - safeMin) / (safeMax - safeMin);
        // Example: value 4 in the range 0..10 gives a ratio of 0.4, and 0.4 times 15 rounds to 6.
        return (int) Math.round(clamp(ratio) * 15.0d);
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static double clamp(double value) {
        return Math.max(0.0d, Math.min(1.0d, value));
    }
}
