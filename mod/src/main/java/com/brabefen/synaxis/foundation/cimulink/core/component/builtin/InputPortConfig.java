/*
 * Describes the kind and constant value of an input port: the GenericSignalMode picks which fields
 * matter (realValue for REAL, boolValue for BOOLEAN, x y z for VEC3, x y z w for QUATERNION). The
 * codec reads each field under a short key with a default, and the compact constructor replaces a
 * null mode and non-finite numbers. value builds the port's SignalValue from the fields its mode
 * uses, and sanitize uses those same fields as per-component fallbacks when checking an incoming
 * value.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

public record InputPortConfig(
		GenericSignalMode signalMode,
		double realValue,
		boolean boolValue,
		double x,
		double y,
		double z,
		double w
) implements ComponentConfig {
	
	public static final InputPortConfig DEFAULT = real(0.0);
	
	/**
	 * Missing keys decode to REAL, 0.0, false and a 0,0,0,1 vector, matching the factory defaults,
	 * so an empty object decodes to the same values as DEFAULT.
	 */
	public static final Codec<InputPortConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
					GenericSignalMode.CODEC.optionalFieldOf("type", GenericSignalMode.REAL).forGetter(InputPortConfig::signalMode),
					Codec.DOUBLE.optionalFieldOf("real", 0.0D).forGetter(InputPortConfig::realValue),
					Codec.BOOL.optionalFieldOf("bool", false).forGetter(InputPortConfig::boolValue),
					Codec.DOUBLE.optionalFieldOf("x", 0.0D).forGetter(InputPortConfig::x),
					Codec.DOUBLE.optionalFieldOf("y", 0.0D).forGetter(InputPortConfig::y),
					Codec.DOUBLE.optionalFieldOf("z", 0.0D).forGetter(InputPortConfig::z),
					Codec.DOUBLE.optionalFieldOf("w", 1.0D).forGetter(InputPortConfig::w)
			).apply(instance, InputPortConfig::new));
	
	/**
	 * Only the numeric fields need checking; a NaN or infinite w becomes 1.0, while every other
	 * non-finite number becomes 0.0.
	 */
	public InputPortConfig {
		signalMode = signalMode == null ? GenericSignalMode.REAL : signalMode;
		realValue = finite(realValue, 0.0);
		x = finite(x, 0.0);
		y = finite(y, 0.0);
		z = finite(z, 0.0);
		w = finite(w, 1.0);
	}
	
	public static InputPortConfig real(double value) {
		return new InputPortConfig(GenericSignalMode.REAL, value, false, 0.0, 0.0, 0.0, 1.0);
	}
	
	public static InputPortConfig bool(boolean value) {
		return new InputPortConfig(GenericSignalMode.BOOLEAN, 0.0, value, 0.0, 0.0, 0.0, 1.0);
	}
	
	public static InputPortConfig vec3(double x, double y, double z) {
		return new InputPortConfig(GenericSignalMode.VEC3, 0.0, false, x, y, z, 1.0);
	}
	
	public static InputPortConfig quaternion(double x, double y, double z, double w) {
		return new InputPortConfig(GenericSignalMode.QUATERNION, 0.0, false, x, y, z, w);
	}
	
	public SignalType signalType() {
		return signalMode.signalType();
	}
	
	public SignalValue value() {
		return switch (signalMode) {
			case REAL -> new SignalValue.Real(realValue);
			case BOOLEAN -> new SignalValue.Bool(boolValue);
			case VEC3 -> new SignalValue.Vec3(x, y, z);
			case QUATERNION -> new SignalValue.Quaternion(x, y, z, w);
		};
	}
	
	/**
	 * A value of the wrong variant, or null, is replaced whole by value(). A matching variant
	 * keeps its finite components and swaps each non-finite one for the config's own; for example,
	 * with vec3(1,2,3), an incoming Vec3(NaN,5,Infinity) becomes Vec3(1,5,3). Bool values pass
	 * through unchanged.
	 */
	public SignalValue sanitize(SignalValue value) {
		return switch (signalMode) {
			case REAL -> value instanceof SignalValue.Real real
					? new SignalValue.Real(finite(real.value(), realValue))
					: value();
			case BOOLEAN -> value instanceof SignalValue.Bool bool ? bool : value();
			case VEC3 -> value instanceof SignalValue.Vec3 vec3
					? new SignalValue.Vec3(finite(vec3.x(), x), finite(vec3.y(), y), finite(vec3.z(), z))
					: value();
			case QUATERNION -> value instanceof SignalValue.Quaternion quat
					? new SignalValue.Quaternion(
							finite(quat.x(), x),
							finite(quat.y(), y),
							finite(quat.z(), z),
							finite(quat.w(), w)
					)
					: value();
		};
	}
	
	/**
	 * Only QUATERNION configs change, and the result has unit length; for example, (0,0,3,4) has
	 * length 5 and becomes (0,0,0.6,0.8).
	 */
	public InputPortConfig normalized() {
		if (signalMode != GenericSignalMode.QUATERNION) return this;
		double length = Math.sqrt(x * x + y * y + z * z + w * w);
		// A zero, near-zero or overflowing length cannot usefully be divided by, so the identity
		// quaternion is returned instead.
		if (!Double.isFinite(length) || length < 1.0e-9) return quaternion(0.0, 0.0, 0.0, 1.0);
		return quaternion(x / length, y / length, z / length, w / length);
	}
	
	private static double finite(double value, double fallback) {
		return Double.isFinite(value) ? value : fallback;
	}
}
