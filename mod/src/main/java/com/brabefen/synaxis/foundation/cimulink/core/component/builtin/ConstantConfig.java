/*
 * Stores the settings of a constant signal: a mode picks which of the real, boolean or x/y/z/w
 * fields make up the value, and withSignalMode keeps the fields of the other modes. The compact
 * constructor replaces a null mode and any non-finite number, so instances from the codec, the
 * factories and the with-methods all hold finite values. value() turns the active fields into a
 * SignalValue, and normalized() rescales the vector or quaternion components.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

public record ConstantConfig(
    GenericSignalMode signalMode,
    double realValue,
    boolean boolValue,
    double x,
    double y,
    double z,
    double w
) implements ComponentConfig {

    public static final ConstantConfig DEFAULT = real(0.0D);
    /**
     * Every field is optional. A missing "w" decodes as 1.0 and the others as 0.0, false or REAL,
     * the same defaults the factories use.
     */
    public static final Codec<ConstantConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            GenericSignalMode.CODEC.optionalFieldOf("type", GenericSignalMode.REAL).forGetter(ConstantConfig::signalMode),
            Codec.DOUBLE.optionalFieldOf("real", 0.0D).forGetter(ConstantConfig::realValue),
            Codec.BOOL.optionalFieldOf("bool", false).forGetter(ConstantConfig::boolValue),
            Codec.DOUBLE.optionalFieldOf("x", 0.0D).forGetter(ConstantConfig::x),
            Codec.DOUBLE.optionalFieldOf("y", 0.0D).forGetter(ConstantConfig::y),
            Codec.DOUBLE.optionalFieldOf("z", 0.0D).forGetter(ConstantConfig::z),
            Codec.DOUBLE.optionalFieldOf("w", 1.0D).forGetter(ConstantConfig::w)
    ).apply(instance, ConstantConfig::new));

    /**
     * Non-finite inputs are replaced here: w = NaN becomes 1.0 and x = +Infinity becomes 0.0.
     * boolValue needs no check.
     */
    public ConstantConfig {
        signalMode = signalMode == null ? GenericSignalMode.REAL : signalMode;
        realValue = finite(realValue, 0.0D);
        x = finite(x, 0.0D);
        y = finite(y, 0.0D);
        z = finite(z, 0.0D);
        w = finite(w, 1.0D);
    }

    /**
     * Each factory sets only the fields its mode uses and leaves the rest at their defaults,
     * including w at 1.0.
     */
    public static ConstantConfig real(double value) {
        return new ConstantConfig(GenericSignalMode.REAL, value, false, 0.0D, 0.0D, 0.0D, 1.0D);
    }

    public static ConstantConfig bool(boolean value) {
        return new ConstantConfig(GenericSignalMode.BOOLEAN, 0.0D, value, 0.0D, 0.0D, 0.0D, 1.0D);
    }

    public static ConstantConfig vec3(double x, double y, double z) {
        return new ConstantConfig(GenericSignalMode.VEC3, 0.0D, false, x, y, z, 1.0D);
    }

    public static ConstantConfig quaternion(double x, double y, double z, double w) {
        return new ConstantConfig(GenericSignalMode.QUATERNION, 0.0D, false, x, y, z, w);
    }

    /**
     * The switch has no default branch, so a new GenericSignalMode constant needs a case here or
     * this expression stops compiling.
     */
    public SignalValue value() {
        return switch (signalMode) {
            case REAL -> new SignalValue.Real(realValue);
            case BOOLEAN -> new SignalValue.Bool(boolValue);
            case VEC3 -> new SignalValue.Vec3(x, y, z);
            case QUATERNION -> new SignalValue.Quaternion(x, y, z, w);
        };
    }

    /**
     * Each with-method goes through the canonical constructor, so the new value is sanitized
     * again; for example, withX(NaN) yields x = 0.0.
     */
    public ConstantConfig withSignalMode(GenericSignalMode nextMode) {
        return new ConstantConfig(nextMode, realValue, boolValue, x, y, z, w);
    }

    public ConstantConfig withRealValue(double value) {
        return new ConstantConfig(signalMode, value, boolValue, x, y, z, w);
    }

    public ConstantConfig withBoolValue(boolean value) {
        return new ConstantConfig(signalMode, realValue, value, x, y, z, w);
    }

    public ConstantConfig withX(double value) {
        return new ConstantConfig(signalMode, realValue, boolValue, value, y, z, w);
    }

    public ConstantConfig withY(double value) {
        return new ConstantConfig(signalMode, realValue, boolValue, x, value, z, w);
    }

    public ConstantConfig withZ(double value) {
        return new ConstantConfig(signalMode, realValue, boolValue, x, y, value, w);
    }

    public ConstantConfig withW(double value) {
        return new ConstantConfig(signalMode, realValue, boolValue, x, y, z, value);
    }

    /**
     * Only VEC3 and QUATERNION are rescaled; REAL and BOOLEAN return this unchanged.
     */
    public ConstantConfig normalized() {
        return switch (signalMode) {
            case VEC3 -> normalizeVec3();
            case QUATERNION -> normalizeQuaternion();
            default -> this;
        };
    }

    /**
     * Scales x, y and z to unit length, so (3, 4, 0) becomes (0.6, 0.8, 0), and w is left as is.
     * If the length is below 1e-9, or non-finite because the squares overflowed, the config is
     * returned unchanged.
     */
    private ConstantConfig normalizeVec3() {
        double length = Math.sqrt(x * x + y * y + z * z);
        if (!Double.isFinite(length) || length < 1.0E-9D) {
            return this;
        }
        return withVector(x / length, y / length, z / length, w);
    }

    /**
     * Unlike the vector case, a length below 1e-9 or a non-finite length resets the components to
     * (0, 0, 0, 1). Otherwise all four components are divided, so (0, 0, 0, 2) becomes (0, 0, 0,
     * 1).
     */
    private ConstantConfig normalizeQuaternion() {
        double length = Math.sqrt(x * x + y * y + z * z + w * w);
        if (!Double.isFinite(length) || length < 1.0E-9D) {
            return withVector(0.0D, 0.0D, 0.0D, 1.0D);
        }
        return withVector(x / length, y / length, z / length, w / length);
    }

    /**
     * Keeps the mode and the real and bool values, and replaces only the four vector components.
     */
    private ConstantConfig withVector(double nextX, double nextY, double nextZ, double nextW) {
        return new ConstantConfig(signalMode, realValue, boolValue, nextX, nextY, nextZ, nextW);
    }

    private static double finite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
