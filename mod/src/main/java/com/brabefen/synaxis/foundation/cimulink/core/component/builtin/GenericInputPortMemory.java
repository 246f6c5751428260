/*
 * Holds an input port's value in two stages. External writes are sanitized by the current config
 * and land in an atomic pending slot, and publishPending copies that slot into the volatile
 * published value that the step reads. Both stages start from the config's value.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.concurrent.atomic.AtomicReference;

public final class GenericInputPortMemory implements ComponentMemory {
	
	private volatile InputPortConfig config;
	private final AtomicReference<SignalValue> pending;
	private volatile SignalValue published;
	
	public GenericInputPortMemory(InputPortConfig config) {
		this.config = config == null ? InputPortConfig.DEFAULT : config;
		this.published = this.config.value();
		this.pending = new AtomicReference<>(published);
	}
	
	public void configure(InputPortConfig nextConfig) {
		this.config = nextConfig == null ? InputPortConfig.DEFAULT : nextConfig;
		// Re-sanitizing here means a pending value of the wrong type left over from a mode change
		// is replaced by the new config's value.
		pending.updateAndGet(v -> config.sanitize(v));
	}
	
	public void acceptExternal(SignalValue value) {
		pending.set(config.sanitize(value));
	}
	
	public SignalValue pending() {
		return pending.get();
	}
	
	public void publishPending() {
		published = pending();
	}
	
	public SignalValue published() {
		return published;
	}
}
