/*
 * Decides how a slot merges its channel readings: keep the newest one, or add all of them.
 */
package com.brabefen.synaxis.foundation.redstone;

import java.util.List;

public enum RedstoneGroupPolicy {
    EXCLUSIVE {
        @Override
        public double combine(List<Double> values, double latestValue) {
            return latestValue;
        }
    },
    SUM {
        @Override
        public double combine(List<Double> values, double latestValue) {
            // Ignores latestValue. An empty list gives 0, and readings 0.6 and 0.7 give 1.3,
            // unclamped.
            return values.stream().mapToDouble(Double::doubleValue).sum();
        }
    };

    public abstract double combine(List<Double> values, double latestValue);
}
