/*
 * Tracks one lock flag across calls to decide whether an actuator should hold still. In position
 * mode it locks once the error between target and distance falls below the enter threshold, and it
 * releases only once the error rises above the exit threshold. In speed mode it locks while the
 * commanded speed is below the threshold, and when disabled it clears.
 */
package com.brabefen.synaxis.foundation.physics.control.linear;

public final class DynamicLinearActuatorAutoLockState {
    private boolean active;

    public boolean active() {
        return active;
    }

    /**
     * Returns true only if this call cleared a flag that was set.
     */
    public boolean reset() {
        if (!active) {
            return false;
        }
        active = false;
        return true;
    }

    public boolean update(
            boolean enabled,
            boolean positionMode,
            double target,
            double currentDistance,
            double positionEnterThreshold,
            double positionExitThreshold,
            double speedTargetThreshold
    ) {
        if (!enabled) {
            reset();
            return active;
        }

        if (positionMode) {
            updatePositionMode(target, currentDistance, positionEnterThreshold, positionExitThreshold);
            return active;
        }

        double threshold = sanitizeNonNegative(speedTargetThreshold, 0.0);
        // A non-finite target counts as zero, and a zero threshold never locks because the
        // comparison is strict.
        active = Math.abs(sanitize(target, 0.0)) < threshold;
        return active;
    }

    private void updatePositionMode(
            double target,
            double currentDistance,
            double positionEnterThreshold,
            double positionExitThreshold
    ) {
        double enterThreshold = sanitizeNonNegative(positionEnterThreshold, 0.0);
        // Exit never falls below enter, so with enter 0.05 and exit 0.1 an error of 0.04 locks,
        // 0.08 holds the lock and 0.12 releases it.
        double exitThreshold = Math.max(
                enterThreshold,
                sanitizeNonNegative(positionExitThreshold, enterThreshold)
        );
        double error = Math.abs(sanitize(target, 0.0) - sanitize(currentDistance, 0.0));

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
}
