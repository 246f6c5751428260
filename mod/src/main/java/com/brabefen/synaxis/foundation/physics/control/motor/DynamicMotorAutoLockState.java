/*
 * Tracks one active flag that update recomputes from the motor target and, in angle mode, from the
 * wrapped angle error. In angle mode the flag has hysteresis: it switches on below the enter
 * threshold and off only above the exit threshold, so an error between them keeps the previous
 * state. In speed mode it is set when the target's magnitude is under a threshold. Disabling
 * clears the flag.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

public final class DynamicMotorAutoLockState {
    private static final double TWO_PI = Math.PI * 2.0;
    private boolean active;

    public boolean active() { return active; }

    /**
     * Returns true only when this call turned the flag from active to inactive.
     */
    public boolean reset() {
        if (!active) {
            return false;
        }
        active = false;
        return true;
    }

    public boolean update(boolean enabled, boolean angleMode, double target, double currentAngle, double angleEnterThreshold, double angleExitThreshold, double speedTargetThreshold) {
        if (!enabled) {
            reset();
            return active;
        }
        if (angleMode) {
            updateAngleMode(target, currentAngle, angleEnterThreshold, angleExitThreshold);
            return active;
        }
        double threshold = sanitizeNonNegative(speedTargetThreshold, 0.0);
        // A non-finite or negative threshold becomes 0, and no magnitude is below 0, so the flag
        // then clears.
        active = Math.abs(sanitize(target, 0.0)) < threshold;
        return active;
    }

    private void updateAngleMode(double target, double currentAngle, double angleEnterThreshold, double angleExitThreshold) {
        double enterThreshold = sanitizeNonNegative(angleEnterThreshold, 0.0);
        // The exit threshold is never below the enter threshold, and an invalid exit value falls
        // back to the enter value.
        double exitThreshold = Math.max(enterThreshold, sanitizeNonNegative(angleExitThreshold, enterThreshold));
        double error = Math.abs(wrapRadians(sanitize(target, 0.0) - sanitize(currentAngle, 0.0)));
        if (!active && error < enterThreshold) {
            active = true;
            return;
        }
        if (active && error > exitThreshold) {
            active = false;
        }
    }

    private static double sanitize(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static double sanitizeNonNegative(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0 ? value : fallback;
    }

    private static double wrapRadians(double radians) {
        if (!Double.isFinite(radians)) {
            return 0.0;
        }
        // Java's % keeps the dividend's sign, so results lie in (-2π, 2π) and are shifted into
        // (-π, π]; for example 3π/2 becomes -π/2.
        double wrapped = radians % TWO_PI;
        if (wrapped <= -Math.PI) {
            return wrapped + TWO_PI;
        }
        if (wrapped > Math.PI) {
            return wrapped - TWO_PI;
        }
        return wrapped;
    }
}
