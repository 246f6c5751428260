/*
 * Holds PID gains, limits and modes as an immutable record, with a codec in which every field is
 * optional and falls back to its default. The compact constructor sanitizes every value, so the
 * controller can rely on finite gains, ordered min/max pairs, a non-negative deadband, filter
 * constant and rate limit, non-null modes, and an initial integral inside the integral bounds.
 * clampIntegral and clampOutput apply those bounds, and the package-level clamp and finiteOr
 * helpers are shared with PidControllerMemory.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;

public record PidControllerConfig(
        double kp,
        double ki,
        double kd,
        double outputMin,
        double outputMax,
        double integralMin,
        double integralMax,
        double deadband,
        PidDerivativeMode derivativeMode,
        PidAntiWindupMode antiWindupMode,
        double derivativeFilterTau,
        double outputRateLimit,
        double initialIntegral
) implements ComponentConfig {
    /**
     * With kp 1 and ki, kd 0 the default is a pure proportional controller limited to [-1, 1]; a
     * zero filter tau and a zero rate limit turn those features off.
     */
    public static final double DEFAULT_KP = 1.0;
    public static final double DEFAULT_KI = 0.0;
    public static final double DEFAULT_KD = 0.0;
    public static final double DEFAULT_OUTPUT_MIN = -1.0;
    public static final double DEFAULT_OUTPUT_MAX = 1.0;
    public static final double DEFAULT_INTEGRAL_MIN = -1.0;
    public static final double DEFAULT_INTEGRAL_MAX = 1.0;
    public static final double DEFAULT_DEADBAND = 0.0;
    public static final double DEFAULT_DERIVATIVE_FILTER_TAU = 0.0;
    public static final double DEFAULT_OUTPUT_RATE_LIMIT = 0.0;
    public static final double DEFAULT_INITIAL_INTEGRAL = 0.0;
    public static final PidDerivativeMode DEFAULT_DERIVATIVE_MODE = PidDerivativeMode.MEASUREMENT;
    public static final PidAntiWindupMode DEFAULT_ANTI_WINDUP_MODE = PidAntiWindupMode.CLAMP;

    public static final PidControllerConfig DEFAULT = new PidControllerConfig(
            DEFAULT_KP,
            DEFAULT_KI,
            DEFAULT_KD,
            DEFAULT_OUTPUT_MIN,
            DEFAULT_OUTPUT_MAX,
            DEFAULT_INTEGRAL_MIN,
            DEFAULT_INTEGRAL_MAX,
            DEFAULT_DEADBAND,
            DEFAULT_DERIVATIVE_MODE,
            DEFAULT_ANTI_WINDUP_MODE,
            DEFAULT_DERIVATIVE_FILTER_TAU,
            DEFAULT_OUTPUT_RATE_LIMIT,
            DEFAULT_INITIAL_INTEGRAL
    );

    /**
     * Keys are snake_case and a missing key yields its default; decoded values then pass through
     * the compact constructor, so swapped bounds in data are reordered rather than rejected.
     */
    public static final Codec<PidControllerConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.DOUBLE.optionalFieldOf("kp", DEFAULT_KP).forGetter(PidControllerConfig::kp),
            Codec.DOUBLE.optionalFieldOf("ki", DEFAULT_KI).forGetter(PidControllerConfig::ki),
            Codec.DOUBLE.optionalFieldOf("kd", DEFAULT_KD).forGetter(PidControllerConfig::kd),
            Codec.DOUBLE.optionalFieldOf("output_min", DEFAULT_OUTPUT_MIN).forGetter(PidControllerConfig::outputMin),
            Codec.DOUBLE.optionalFieldOf("output_max", DEFAULT_OUTPUT_MAX).forGetter(PidControllerConfig::outputMax),
            Codec.DOUBLE.optionalFieldOf("integral_min", DEFAULT_INTEGRAL_MIN)
                    .forGetter(PidControllerConfig::integralMin),
            Codec.DOUBLE.optionalFieldOf("integral_max", DEFAULT_INTEGRAL_MAX)
                    .forGetter(PidControllerConfig::integralMax),
            Codec.DOUBLE.optionalFieldOf("deadband", DEFAULT_DEADBAND).forGetter(PidControllerConfig::deadband),
            PidDerivativeMode.CODEC.optionalFieldOf("derivative_mode", DEFAULT_DERIVATIVE_MODE)
                    .forGetter(PidControllerConfig::derivativeMode),
            PidAntiWindupMode.CODEC.optionalFieldOf("anti_windup", DEFAULT_ANTI_WINDUP_MODE)
                    .forGetter(PidControllerConfig::antiWindupMode),
            Codec.DOUBLE.optionalFieldOf("derivative_filter_tau", DEFAULT_DERIVATIVE_FILTER_TAU)
                    .forGetter(PidControllerConfig::derivativeFilterTau),
            Codec.DOUBLE.optionalFieldOf("output_rate_limit", DEFAULT_OUTPUT_RATE_LIMIT)
                    .forGetter(PidControllerConfig::outputRateLimit),
            Codec.DOUBLE.optionalFieldOf("initial_integral", DEFAULT_INITIAL_INTEGRAL)
                    .forGetter(PidControllerConfig::initialIntegral)
    ).apply(instance, PidControllerConfig::new));

    /**
     * Each non-finite value (NaN or infinity) is replaced by its own default independently of the
     * others.
     */
    public PidControllerConfig {
        kp = finiteOr(kp, DEFAULT_KP);
        ki = finiteOr(ki, DEFAULT_KI);
        kd = finiteOr(kd, DEFAULT_KD);

        double safeOutputMin = finiteOr(outputMin, DEFAULT_OUTPUT_MIN);
        double safeOutputMax = finiteOr(outputMax, DEFAULT_OUTPUT_MAX);
        // Bounds are reordered instead of rejected: output_min 2 with output_max -3 gives [-3, 2];
        // a NaN min with max -5 gives min(-1, -5) = -5 and max(-1, -5) = -1.
        outputMin = Math.min(safeOutputMin, safeOutputMax);
        outputMax = Math.max(safeOutputMin, safeOutputMax);

        double safeIntegralMin = finiteOr(integralMin, DEFAULT_INTEGRAL_MIN);
        double safeIntegralMax = finiteOr(integralMax, DEFAULT_INTEGRAL_MAX);
        integralMin = Math.min(safeIntegralMin, safeIntegralMax);
        integralMax = Math.max(safeIntegralMin, safeIntegralMax);

        // A negative deadband becomes 0, which only zeroes an error that is already exactly zero.
        deadband = Math.max(0.0, finiteOr(deadband, DEFAULT_DEADBAND));
        derivativeMode = derivativeMode == null ? DEFAULT_DERIVATIVE_MODE : derivativeMode;
        antiWindupMode = antiWindupMode == null ? DEFAULT_ANTI_WINDUP_MODE : antiWindupMode;
        derivativeFilterTau = Math.max(0.0, finiteOr(derivativeFilterTau, DEFAULT_DERIVATIVE_FILTER_TAU));
        outputRateLimit = Math.max(0.0, finiteOr(outputRateLimit, DEFAULT_OUTPUT_RATE_LIMIT));
        // The bounds used here are the reordered integralMin and integralMax just assigned above,
        // so an initial value of 5 with bounds [-1, 1] becomes 1.
        initialIntegral = clamp(finiteOr(initialIntegral, DEFAULT_INITIAL_INTEGRAL), integralMin, integralMax);
    }

    public double clampIntegral(double value) {
        return clamp(value, integralMin, integralMax);
    }

    public double clampOutput(double value) {
        return clamp(value, outputMin, outputMax);
    }

    /**
     * With min greater than max this returns min, and a NaN value passes through as NaN because
     * Math.min and Math.max propagate it.
     */
    static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
