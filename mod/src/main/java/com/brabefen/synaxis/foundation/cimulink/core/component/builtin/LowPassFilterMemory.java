/*
 * Keeps the running output of the low-pass filter between steps and advances it once per step
 * call.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;

public final class LowPassFilterMemory implements ComponentMemory {
	
	private double value;
	
	public LowPassFilterMemory(double initialValue) {
		this.value = LowPassFilterConfig.finiteOr(initialValue, 0.0);
	}
	
	public double value() {
		return value;
	}
	
	public void reset(LowPassFilterConfig config) {
		this.value = (config == null ? LowPassFilterConfig.DEFAULT : config).initialValue();
	}
	
	public double step(LowPassFilterConfig config, double input, boolean reset, double dt) {
		LowPassFilterConfig safe = config == null ? LowPassFilterConfig.DEFAULT : config;
		if (reset) {
			value = safe.initialValue();
			return value;
		}
		double currentInput = LowPassFilterConfig.finiteOr(input, 0.0);
		double safeDt = LowPassFilterConfig.finiteOr(dt, 0.0);
		// A zero tau, or a zero, negative or non-finite time step, makes the output follow the
		// input directly.
		if (safe.tau() <= 0.0 || safeDt <= 0.0) {
			value = currentInput;
		} else {
			// With tau 0.25 and dt 0.05, alpha is 0.05/0.30, about 0.167, so a value of 0 chasing
			// an input of 1 becomes about 0.167 after one step.
			double alpha = safeDt / (safe.tau() + safeDt);
			value += alpha * (currentInput - value);
		}
		// Extreme values can overflow the blend to infinity, which resets the value to 0.
		value = LowPassFilterConfig.finiteOr(value, 0.0);
		return value;
	}
}
