/*
 * Keeps the last goal angle for a joint servo under its own lock and computes new goals wrapped
 * into (-π, π]. angleGoal uses the target directly, and leadGoal adds an offset to the measured
 * angle. speedGoal turns a target speed into such an offset over a guide time. reset clears the
 * stored goal and initialization flag.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

public final class DynamicMotorJointServoState {
    private static final double DEFAULT_TIME_STEP = 1.0 / 60.0;
    private static final double MIN_SPEED_GUIDE_TIME = 0.05;
    private static final double MAX_SPEED_GUIDE_TIME = 0.15;
    private static final double SPEED_GUIDE_STEPS = 8.0;
    private static final double MAX_SPEED_GUIDE_ANGLE = Math.PI / 2.0;
    private static final double TWO_PI = Math.PI * 2.0;

    private boolean initialized;
    private double goalAngle;

    public synchronized void reset() {
        initialized = false;
        goalAngle = 0.0;
    }

    public synchronized double angleGoal(double targetAngle, double measuredAngle) {
        // A non-finite target falls back to the measured angle; if that is also non-finite,
        // wrapRadians yields 0.
        goalAngle = wrapRadians(sanitize(targetAngle, measuredAngle));
        return goalAngle;
    }

    public synchronized double leadGoal(double measuredAngle, double leadOffset) {
        goalAngle = wrapRadians(sanitize(measuredAngle, 0.0) + sanitize(leadOffset, 0.0));
        return goalAngle;
    }

    public synchronized double speedGoal(double measuredAngle, double targetSpeed, double timeStep) {
        // Guide time is eight time steps clamped to [0.05, 0.15] s; at 1/60 s that is about 0.133
        // s, and at 1/20 s it caps at 0.15 s.
        double guideTime = clamp(sanitizeTimeStep(timeStep) * SPEED_GUIDE_STEPS, MIN_SPEED_GUIDE_TIME, MAX_SPEED_GUIDE_TIME);
        // The lead angle is capped at ±π/2; for example, 5 rad/s × 0.133 s gives about 0.67 rad,
        // while 20 rad/s gives 2.67 rad, clamped to 1.57.
        double guideAngle = clamp(sanitize(targetSpeed, 0.0) * guideTime, MAX_SPEED_GUIDE_ANGLE);
        return leadGoal(measuredAngle, guideAngle);
    }

    private double initializeReference(double measuredAngle) {
        double sanitizedMeasuredAngle = sanitize(measuredAngle, 0.0);
        if (!initialized) {
            initialized = true;
            goalAngle = sanitizedMeasuredAngle;
        }
        return goalAngle;
    }

    private static double sanitize(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static double sanitizeTimeStep(double timeStep) {
        // Time steps that are non-finite or not above 1e-6 s are replaced by 1/60 s.
        return Double.isFinite(timeStep) && timeStep > 1.0e-6 ? timeStep : DEFAULT_TIME_STEP;
    }

    private static double wrapRadians(double radians) {
        if (!Double.isFinite(radians)) {
            return 0.0;
        }
        double wrapped = radians % TWO_PI;
        if (wrapped <= -Math.PI) {
            return wrapped + TWO_PI;
        }
        if (wrapped > Math.PI) {
            return wrapped - TWO_PI;
        }
        return wrapped;
    }

    private static double unwrapNear(double angle, double reference) {
        return reference + wrapRadians(angle - reference);
    }

    private static double clamp(double value, double limit) {
        // Only the limit's magnitude counts, and a non-finite limit becomes 0.
        double sanitizedLimit = Math.abs(Double.isFinite(limit) ? limit : 0.0);
        return Math.max(-sanitizedLimit, Math.min(sanitizedLimit, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
