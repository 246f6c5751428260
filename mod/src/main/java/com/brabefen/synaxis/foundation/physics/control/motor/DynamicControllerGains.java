/*
 * Holds a proportional, integral and derivative gain triple; the compact constructor replaces each
 * NaN or infinite gain with 0.0, so gains are always finite.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

public record DynamicControllerGains(double proportional, double integral, double derivative) {
    public static final DynamicControllerGains ZERO = new DynamicControllerGains(0.0, 0.0, 0.0);

    public DynamicControllerGains {
        proportional = sanitize(proportional);
        integral = sanitize(integral);
        derivative = sanitize(derivative);
    }

    private static double sanitize(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
