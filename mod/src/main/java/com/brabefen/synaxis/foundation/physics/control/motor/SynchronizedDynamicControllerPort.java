/*
 * Computes a PID output from a target and each measurement passed to step. Each step stores the
 * measurement as value, updates the error history and returns the proportional, derivative and
 * integral terms summed with the current gains. Target and gains are volatile and may be set from
 * other threads, while synchronizing step and reset guards the error history. Angular steps wrap
 * errors into (-pi, pi] and may drop the derivative term.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

public final class SynchronizedDynamicControllerPort implements DynamicControllerPort {

    private static final double DEFAULT_TIME_STEP = 1.0 / 60.0;
    private static final double DEFAULT_INTEGRAL_LIMIT = 100.0;
    private static final double ANGULAR_APPROACHING_WINDOW = 0.2;
    private static final double TWO_PI = Math.PI * 2.0;

    private volatile DynamicControllerGains gains;
    private volatile double target;
    private volatile double value;
    private final double integralLimit;

    /**
     * Error history carried between step calls; reset clears it, and the first step after
     * construction sees a previous error of zero.
     */
    private double currentError;
    private double previousError;
    private double integralError;

    public SynchronizedDynamicControllerPort() {
        this(DynamicControllerGains.ZERO);
    }

    public SynchronizedDynamicControllerPort(DynamicControllerGains gains) {
        this(gains, DEFAULT_INTEGRAL_LIMIT);
    }

    public SynchronizedDynamicControllerPort(DynamicControllerGains gains, double integralLimit) {
        this.gains = gains == null ? DynamicControllerGains.ZERO : gains;
        // A non-finite limit falls back to the default, and a negative one is taken by magnitude,
        // so the integral bound is symmetric.
        this.integralLimit = Math.abs(Double.isFinite(integralLimit) ? integralLimit : DEFAULT_INTEGRAL_LIMIT);
    }

    @Override
    public double target() {
        return target;
    }

    @Override
    public void setTarget(double target) {
        this.target = Double.isFinite(target) ? target : 0.0;
    }

    @Override
    public double value() {
        return value;
    }

    public DynamicControllerGains gains() {
        return gains;
    }

    public void setGains(DynamicControllerGains gains) {
        this.gains = gains == null ? DynamicControllerGains.ZERO : gains;
    }

    public synchronized void reset() {
        currentError = 0.0;
        previousError = 0.0;
        integralError = 0.0;
        // Clearing value too means value() reads 0 until the next step.
        value = 0.0;
    }

    @Override
    public synchronized double step(DynamicControllerStep step) {
        if (step == null) {
            return 0.0;
        }
        double measuredValue = Double.isFinite(step.measuredValue()) ? step.measuredValue() : 0.0;
        double measuredSpeed = Double.isFinite(step.measuredSpeed()) ? step.measuredSpeed() : 0.0;
        double timeStep = sanitizeTimeStep(step.timeStep());
        // Gains are read once so a concurrent setGains cannot mix terms from two gain sets within
        // one step.
        DynamicControllerGains currentGains = gains;
        value = measuredValue;
        previousError = currentError;
        currentError = step.angular()
                ? wrapRadians(target - measuredValue)
                : target - measuredValue;
        // The integral adds error times seconds and is clamped to plus or minus integralLimit;
        // e.g. an error of 2 over 1/60 s adds about 0.033.
        integralError = clamp(integralError + currentError * timeStep, integralLimit);
        // Wrapping the difference keeps a crossing of the ±pi seam small: errors 3.1 then -3.1
        // give a delta of about 0.083 rather than -6.2.
        double deltaError = step.angular()
                ? wrapRadians(currentError - previousError)
                : currentError - previousError;
        double derivative = deltaError / timeStep;
        if (!step.angular()) {
            return currentGains.proportional() * currentError
                    + currentGains.derivative() * derivative
                    + currentGains.integral() * integralError;
        }
        boolean approaching = Math.abs(currentError) < ANGULAR_APPROACHING_WINDOW;
        // Skip the derivative term when the error jump is far larger than the measured speed explains.
        double derivativeTerm = Math.abs(deltaError) > Math.abs(measuredSpeed) * timeStep * 3.0
                ? 0.0
                : currentGains.derivative() * derivative;
        double proportionalTerm = currentGains.proportional() * currentError;
        return proportionalTerm
                + derivativeTerm
                + currentGains.integral() * integralError;
    }

    private static double sanitizeTimeStep(double timeStep) {
        // Non-finite steps and steps of at most 1e-6 s fall back to 1/60 s, which also keeps the
        // derivative division away from zero.
        return Double.isFinite(timeStep) && timeStep > 1.0E-6 ? timeStep : DEFAULT_TIME_STEP;
    }

    private static double wrapRadians(double radians) {
        if (!Double.isFinite(radians)) {
            return 0.0;
        }
        // Java's % keeps the dividend's sign, so the remainder lies in (-2pi, 2pi) and one shift
        // lands it in (-pi, pi]; e.g. 4.0 becomes about -2.283.
        double wrapped = radians % TWO_PI;
        if (wrapped <= -Math.PI) {
            return wrapped + TWO_PI;
        }
        if (wrapped > Math.PI) {
            return wrapped - TWO_PI;
        }
        return wrapped;
    }

    private static double clamp(double value, double limit) {
        double sanitizedLimit = Math.abs(Double.isFinite(limit) ? limit : DEFAULT_INTEGRAL_LIMIT);
        return Math.max(-sanitizedLimit, Math.min(sanitizedLimit, value));
    }
}
