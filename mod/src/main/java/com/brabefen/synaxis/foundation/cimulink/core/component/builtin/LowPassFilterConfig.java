/*
 * Holds the filter's time constant tau and the value it starts from and resets to. The compact
 * constructor replaces non-finite numbers with their defaults and clamps a negative tau to 0,
 * which LowPassFilterMemory treats as no smoothing. Missing codec keys give tau 0.25 and initial
 * 0.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;

public record LowPassFilterConfig(
		double tau,
		double initialValue
) implements ComponentConfig {
	
	public static final double DEFAULT_TAU = 0.25;
	public static final LowPassFilterConfig DEFAULT = new LowPassFilterConfig(DEFAULT_TAU, 0.0);
	
	public static final Codec<LowPassFilterConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
					Codec.DOUBLE.optionalFieldOf("tau", DEFAULT_TAU).forGetter(LowPassFilterConfig::tau),
					Codec.DOUBLE.optionalFieldOf("initial", 0.0).forGetter(LowPassFilterConfig::initialValue)
			).apply(instance, LowPassFilterConfig::new));
	
	public LowPassFilterConfig {
		tau = finiteOr(tau, DEFAULT_TAU);
		if (tau < 0.0) tau = 0.0;
		initialValue = finiteOr(initialValue, 0.0);
	}
	
	static double finiteOr(double value, double fallback) {
		return Double.isFinite(value) ? value : fallback;
	}
}
