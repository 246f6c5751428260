/*
 * Puts one value's read and write behind an interface whose writable flag StateStore checks before
 * any authoritative set. of wraps a getter and setter, readOnly throws on set and reports not
 * writable, and constant is readOnly over one captured value. None of these factories looks at the
 * context argument.
 */
package com.brabefen.synaxis.foundation.state;

import java.util.function.Consumer;
import java.util.function.Supplier;

public interface ValuePort<T> {
	T get(StateContext context);

	void set(StateContext context, T value);

	boolean writable();

	static <T> ValuePort<T> of(Supplier<T> getter, Consumer<T> setter) {
		return new ValuePort<>() {
			@Override
			public T get(StateContext context) {
				return getter.get();
			}

			@Override
			public void set(StateContext context, T value) {
				setter.accept(value);
			}

			@Override
			public boolean writable() {
				return true;
			}
		};
	}

	static <T> ValuePort<T> readOnly(Supplier<T> getter) {
		return new ValuePort<>() {
			@Override
			public T get(StateContext context) {
				return getter.get();
			}

			@Override
			public void set(StateContext context, T value) {
				throw new UnsupportedOperationException("State value is read-only");
			}

			@Override
			public boolean writable() {
				return false;
			}
		};
	}

	/**
	 * Captures the reference, so changes made to a mutable object after creation show through get.
	 */
	static <T> ValuePort<T> constant(T value) {
		return readOnly(() -> value);
	}
}
