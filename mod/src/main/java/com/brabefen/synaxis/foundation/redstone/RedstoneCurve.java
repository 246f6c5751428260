/*
 * Shapes an input value through one of three curves, each mapping 0 to 0 and 1 to 1.
 */
package com.brabefen.synaxis.foundation.redstone;

public enum RedstoneCurve {
    LINEAR {
        @Override
        public double apply(double value) {
            return value;
        }
    },
    POWER_1_5 {
        @Override
        public double apply(double value) {
            return Math.pow(value, 1.5);
        }
    },
    EXP {
        @Override
        public double apply(double value) {
            // Normalized exponential; for example, 0.5 gives about 0.38.
            return (Math.exp(value) - 1.0) / (Math.E - 1.0);
        }
    };

    public abstract double apply(double value);
}
