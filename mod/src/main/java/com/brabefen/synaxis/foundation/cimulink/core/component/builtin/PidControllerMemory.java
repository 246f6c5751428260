/*
 * Keeps one controller instance's state and computes each PID step from it. compute snapshots the
 * fields into an immutable State (or starts from reset values), derives error, derivative,
 * integral and output, and returns both the step result and the next State. step writes that State
 * back through apply, preview discards it, and resetTo applies a fresh reset state directly. The
 * initialized flag is false until a computed state is applied, and while it is false the
 * derivative is zero and no rate limit applies. Setpoint, measurement and time step are made
 * finite before use.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;

public final class PidControllerMemory implements ComponentMemory {
    /**
     * Accumulated error times dt, before ki scaling, kept inside the integral bounds by compute.
     */
    private double integral;
    private double previousError;
    private double previousMeasurement;
    /**
     * Filtered derivative before kd scaling; it is the starting point for the next filter step.
     */
    private double derivative;
    /**
     * Last limited output, which the rate limit measures the next change from.
     */
    private double output;
    private boolean initialized;

    public PidControllerMemory(double initialIntegral) {
        // Not clamped here; the value comes already clamped from the config, and a non-finite one
        // becomes 0.
        this.integral = PidControllerConfig.finiteOr(initialIntegral, 0.0);
    }

    public double integral() {
        return integral;
    }

    public double previousError() {
        return previousError;
    }

    public double previousMeasurement() {
        return previousMeasurement;
    }

    public double derivative() {
        return derivative;
    }

    public double output() {
        return output;
    }

    public boolean initialized() {
        return initialized;
    }

    /**
     * Restores the config's initial integral, zeroes everything else and clears initialized, so
     * the next step starts as if the instance were new.
     */
    public void resetTo(PidControllerConfig config) {
        apply(resetState(config == null ? PidControllerConfig.DEFAULT : config));
    }

    public PidStepResult preview(
            PidControllerConfig config,
            double setpoint,
            double measurement,
            boolean enable,
            boolean reset,
            double dt
    ) {
        return compute(config, setpoint, measurement, enable, reset, dt).result();
    }

    public PidStepResult step(
            PidControllerConfig config,
            double setpoint,
            double measurement,
            boolean enable,
            boolean reset,
            double dt
    ) {
        // Apply only after the whole computation, so every term in this step is derived from the
        // old state.
        Computation computation = compute(config, setpoint, measurement, enable, reset, dt);
        apply(computation.next());
        return computation.result();
    }

    private Computation compute(
            PidControllerConfig config,
            double setpoint,
            double measurement,
            boolean enable,
            boolean reset,
            double dt
    ) {
        PidControllerConfig safe = config == null ? PidControllerConfig.DEFAULT : config;
        // A reset input starts this very step from the reset state, so it already runs with
        // initialized false (zero raw derivative, no rate limit); under step the reset state is
        // then replaced by the computed next state.
        State current = reset ? resetState(safe) : currentState();
        double safeSetpoint = PidControllerConfig.finiteOr(setpoint, 0.0);
        double safeMeasurement = PidControllerConfig.finiteOr(measurement, 0.0);
        // Deadband example: setpoint 10, measurement 9.95 and deadband 0.1 give |0.05| <= 0.1, so
        // the error becomes 0.
        double error = applyDeadband(safeSetpoint - safeMeasurement, safe.deadband());
        // A negative or non-finite dt becomes 0, which leaves the integral unchanged, zeroes the
        // raw derivative and skips the rate limit.
        double safeDt = Math.max(0.0, PidControllerConfig.finiteOr(dt, 0.0));

        if (!enable) {
            // While disabled the integral and derivative are held, but the previous error and
            // measurement are refreshed, the stored output becomes 0 and initialized turns true,
            // so after re-enabling the rate limit ramps from zero and the derivative uses the last
            // disabled sample.
            State next = new State(current.integral(), error, safeMeasurement, current.derivative(), 0.0, true);
            return new Computation(
                    new PidStepResult(0.0, error, 0.0, safe.ki() * current.integral(), 0.0, false),
                    next
            );
        }

        double rawDerivative = rawDerivative(safe, error, safeMeasurement, safeDt, current);
        double nextDerivative = filteredDerivative(safe, rawDerivative, safeDt, current);
        double proportional = safe.kp() * error;
        // Example with default bounds: integral 0.9, error 2 and dt 0.1 give 1.1, which is clamped
        // to 1.0 before ki is applied.
        double nextIntegral = safe.clampIntegral(current.integral() + error * safeDt);
        double derivativeTerm = safe.kd() * nextDerivative;
        double unsaturated = proportional + safe.ki() * nextIntegral + derivativeTerm;
        double limited = limitOutput(safe, unsaturated, safeDt, current);
        // This flag covers both the range clamp and the rate limit; the 1e-9 tolerance ignores
        // floating-point noise.
        boolean saturated = Math.abs(limited - unsaturated) > 1.0e-9;
        // Conditional anti-windup: freeze the integral while the error drives the output further into the limit
        if (safe.antiWindupMode() == PidAntiWindupMode.CONDITIONAL
                && saturated
                && pushesFurtherIntoLimit(error, unsaturated, limited)) {
            // Holding the old integral and recomputing keeps the output and the saturated flag
            // consistent with the frozen value; in other modes only the integral bounds restrain
            // it.
            nextIntegral = current.integral();
            unsaturated = proportional + safe.ki() * nextIntegral + derivativeTerm;
            limited = limitOutput(safe, unsaturated, safeDt, current);
            saturated = Math.abs(limited - unsaturated) > 1.0e-9;
        }

        State next = new State(nextIntegral, error, safeMeasurement, nextDerivative, limited, true);
        return new Computation(
                new PidStepResult(limited, error, proportional, safe.ki() * nextIntegral, derivativeTerm, saturated),
                next
        );
    }

    private State currentState() {
        return new State(integral, previousError, previousMeasurement, derivative, output, initialized);
    }

    private static State resetState(PidControllerConfig config) {
        return new State(config.initialIntegral(), 0.0, 0.0, 0.0, 0.0, false);
    }

    private void apply(State state) {
        integral = state.integral();
        previousError = state.previousError();
        previousMeasurement = state.previousMeasurement();
        derivative = state.derivative();
        output = state.output();
        initialized = state.initialized();
    }

    private static double rawDerivative(
            PidControllerConfig config,
            double error,
            double measurement,
            double dt,
            State state
    ) {
        // On the first step after construction or a reset, the zero previous error and measurement
        // would produce a false spike, so the derivative is 0.
        if (!state.initialized() || dt <= 0.0) {
            return 0.0;
        }
        if (config.derivativeMode() == PidDerivativeMode.ERROR) {
            return (error - state.previousError()) / dt;
        }
        // Measurement mode uses the negated change in the measurement, which ignores setpoint
        // jumps; measurement going from 2 to 2.5 over dt 0.1 gives -5.
        return -(measurement - state.previousMeasurement()) / dt;
    }

    private static double filteredDerivative(
            PidControllerConfig config,
            double rawDerivative,
            double dt,
            State state
    ) {
        if (!state.initialized() || config.derivativeFilterTau() <= 0.0 || dt <= 0.0) {
            return rawDerivative;
        }
        // First-order low-pass example: tau 0.3 and dt 0.1 give alpha 0.25, so a previous value of
        // 4 and a raw value of 8 yield 5.
        double alpha = dt / (config.derivativeFilterTau() + dt);
        return state.derivative() + alpha * (rawDerivative - state.derivative());
    }

    private static double limitOutput(
            PidControllerConfig config,
            double value,
            double dt,
            State state
    ) {
        double limited = config.clampOutput(value);
        if (config.outputRateLimit() <= 0.0 || !state.initialized() || dt <= 0.0) {
            // finiteOr turns a NaN that propagated through clamp into 0.
            return PidControllerConfig.finiteOr(limited, 0.0);
        }
        // Example: rate limit 2 and dt 0.05 allow a change of 0.1, so a previous output of 0.3
        // with a target of 1.0 yields 0.4.
        double maxDelta = config.outputRateLimit() * dt;
        return PidControllerConfig.finiteOr(
                PidControllerConfig.clamp(limited, state.output() - maxDelta, state.output() + maxDelta), 0.0);
    }

    private static boolean pushesFurtherIntoLimit(double error, double unsaturated, double limited) {
        // Example: error 0.5, unsaturated 1.4 and limited 1.0 give an overflow of 0.4 with the
        // same sign, so the integral freezes; a negative error or a zero error lets it keep
        // changing.
        double overflow = unsaturated - limited;
        return Math.signum(error) == Math.signum(overflow);
    }

    private static double applyDeadband(double error, double deadband) {
        // The comparison is inclusive, so an error exactly equal to the deadband is also zeroed.
        return Math.abs(error) <= deadband ? 0.0 : error;
    }

    private record State(
            double integral,
            double previousError,
            double previousMeasurement,
            double derivative,
            double output,
            boolean initialized
    ) {
    }

    private record Computation(PidStepResult result, State next) {
    }
}
