/*
 * Defines a fixed catalogue of math functions over REAL, VEC3 and QUATERNION signals, each with a
 * category, display name, allowed input range, a port-layout factory and an evaluator. Callers
 * pass a requested input count to schema and evaluate, and both first resolve it against the
 * kind's bounds, so the ports a component declares and the ports its evaluator reads stay in step.
 * Evaluators read inputs through SignalReader, compute with JOML vectors and quaternions, and
 * write one value to the single output port "out". Helper methods guard the math against zero
 * lengths, out-of-domain arguments and non-finite results, falling back to 0, a zero vector or the
 * identity quaternion.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.InputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;
import java.util.stream.IntStream;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Only MIN, MAX and PRODUCT accept a varying count (2 to 6); every other constant has equal
 * minimum and maximum, so supportsVariableInputCount is false for it and its schema ignores the
 * count.
 */
public enum FunctionKind {
    /**
     * The min().orElse(0.0) fallback is reached only when the resolved count is zero; with inputs
     * 3, -1, 7 the output is -1.
     */
    MIN(FunctionCategory.BASIC, "Minimum", 2, 6, variableRealSchema(SignalType.REAL),
            (inputCount, in, out) -> out.real(outputPort(), Arrays.stream(realInputs(inputCount, in)).min().orElse(0.0))),
    MAX(FunctionCategory.BASIC, "Maximum", 2, 6, variableRealSchema(SignalType.REAL),
            (inputCount, in, out) -> out.real(outputPort(), Arrays.stream(realInputs(inputCount, in)).max().orElse(0.0))),
    /**
     * The loop starts from 1.0, so inputs 2, 3 and 4 give 24.
     */
    PRODUCT(FunctionCategory.BASIC, "Product", 2, 6, variableRealSchema(SignalType.REAL),
            (inputCount, in, out) -> {
                double product = 1.0;
                for (double value : realInputs(inputCount, in)) {
                    product *= value;
                }
                out.real(outputPort(), product);
            }),
    /**
     * Divisors within 1e-9 of zero yield 0 instead of an infinity: 1 / 0 and 1 / 1e-10 both output
     * 0.
     */
    DIV(FunctionCategory.BASIC, "Divide", 2, 2,
            fixedSchema(List.of(SignalType.REAL, SignalType.REAL), SignalType.REAL),
            binaryReal(FunctionKind::safeDiv)),
    /**
     * Uses Java's remainder, which keeps the dividend's sign: -7 mod 3 gives -1, not 2.
     */
    MOD(FunctionCategory.BASIC, "Modulo", 2, 2,
            fixedSchema(List.of(SignalType.REAL, SignalType.REAL), SignalType.REAL),
            binaryReal(FunctionKind::safeMod)),
    /**
     * Odd integer exponents keep the base's sign, so -2 to the power 3 gives -8 and -8 to the
     * power 1/3 gives -2 rather than NaN.
     */
    POWER(FunctionCategory.BASIC, "Power", 2, 2,
            fixedSchema(List.of(SignalType.REAL, SignalType.REAL), SignalType.REAL),
            binaryReal(FunctionKind::safePow)),
    /**
     * Input 0 is the base and input 1 the value; base 2 and value 8 give 3.
     */
    LOGARITHM(FunctionCategory.BASIC, "Logarithm", 2, 2,
            fixedSchema(List.of(SignalType.REAL, SignalType.REAL), SignalType.REAL),
            binaryReal(FunctionKind::safeLog)),
    ABS(FunctionCategory.BASIC, "Absolute", 1, 1,
            fixedSchema(List.of(SignalType.REAL), SignalType.REAL),
            unaryReal(Math::abs)),
    FLOOR(FunctionCategory.BASIC, "Floor", 1, 1,
            fixedSchema(List.of(SignalType.REAL), SignalType.REAL),
            unaryReal(Math::floor)),
    /**
     * Wraps any angle in radians into the range -π to π; 3π/2 becomes -π/2.
     */
    ANGLE_FIX(FunctionCategory.TRIGONOMETRIC, "Angle Fix", 1, 1,
            fixedSchema(List.of(SignalType.REAL), SignalType.REAL),
            unaryReal(FunctionKind::normalizeAngle)),
    RAD(FunctionCategory.TRIGONOMETRIC, "Degrees To Radians", 1, 1,
            fixedSchema(List.of(SignalType.REAL), SignalType.REAL),
            unaryReal(Math::toRadians)),
    DEG(FunctionCategory.TRIGONOMETRIC, "Radians To Degrees", 1, 1,
            fixedSchema(List.of(SignalType.REAL), SignalType.REAL),
            unaryReal(Math::toDegrees)),
    SIN(FunctionCategory.TRIGONOMETRIC, "Sine", 1, 1,
            fixedSchema(List.of(SignalType.REAL), SignalType.REAL),
            unaryReal(Math::sin)),
    COS(FunctionCategory.TRIGONOMETRIC, "Cosine", 1, 1,
            fixedSchema(List.of(SignalType.REAL), SignalType.REAL),
            unaryReal(Math::cos)),
    TAN(FunctionCategory.TRIGONOMETRIC, "Tangent", 1, 1,
            fixedSchema(List.of(SignalType.REAL), SignalType.REAL),
            unaryReal(Math::tan)),
    /**
     * Inputs outside -1 to 1 are clamped before the call, so 1.5 yields π/2 instead of NaN.
     */
    ASIN(FunctionCategory.TRIGONOMETRIC, "Arc Sine", 1, 1,
            fixedSchema(List.of(SignalType.REAL), SignalType.REAL),
            unaryReal(FunctionKind::safeAsin)),
    ACOS(FunctionCategory.TRIGONOMETRIC, "Arc Cosine", 1, 1,
            fixedSchema(List.of(SignalType.REAL), SignalType.REAL),
            unaryReal(FunctionKind::safeAcos)),
    /**
     * Input 0 is passed as y and input 1 as x to Math.atan2, so inputs 1 and 0 give π/2.
     */
    ATAN2(FunctionCategory.TRIGONOMETRIC, "Arc Tangent 2", 2, 2,
            fixedSchema(List.of(SignalType.REAL, SignalType.REAL), SignalType.REAL),
            binaryReal(Math::atan2)),
    DOT(FunctionCategory.VECTOR, "Dot Product", 2, 2,
            fixedSchema(List.of(SignalType.VEC3, SignalType.VEC3), SignalType.REAL),
            (inputCount, in, out) -> out.real(outputPort(), vecInput(0, in).dot(vecInput(1, in)))),
    /**
     * cross mutates and returns the first vector; this is harmless because vecInput builds a fresh
     * Vector3d on every call.
     */
    CROSS(FunctionCategory.VECTOR, "Cross Product", 2, 2,
            fixedSchema(List.of(SignalType.VEC3, SignalType.VEC3), SignalType.VEC3),
            (inputCount, in, out) -> out.vec3(outputPort(), vecInput(0, in).cross(vecInput(1, in)))),
    /**
     * Rotates the vector in input 1 by the quaternion in input 0, which quatInput has already
     * replaced by identity if any component was non-finite.
     */
    Q_TRANSFORM(FunctionCategory.VECTOR, "Quaternion Transform", 2, 2,
            fixedSchema(List.of(SignalType.QUATERNION, SignalType.VEC3), SignalType.VEC3),
            (inputCount, in, out) -> {
                Quaterniond rotation = quatInput(0, in);
                Vector3d vector = vecInput(1, in);
                out.vec3(outputPort(), rotation.transform(vector));
            }),
    V_MAG(FunctionCategory.VECTOR, "Vector Magnitude", 1, 1,
            fixedSchema(List.of(SignalType.VEC3), SignalType.REAL),
            (inputCount, in, out) -> out.real(outputPort(), vecInput(0, in).length())),
    /**
     * Vectors shorter than 1e-9 become the zero vector instead of dividing by a near-zero length.
     */
    V_NORM(FunctionCategory.VECTOR, "Vector Normalize", 1, 1,
            fixedSchema(List.of(SignalType.VEC3), SignalType.VEC3),
            (inputCount, in, out) -> out.vec3(outputPort(), safeNormalize(vecInput(0, in)))),
    /**
     * Builds an orientation from a direction and an up hint; lookAlong handles zero or parallel
     * inputs.
     */
    V_LOOK_ALONG(FunctionCategory.VECTOR, "Look Along", 2, 2,
            fixedSchema(List.of(SignalType.VEC3, SignalType.VEC3), SignalType.QUATERNION),
            (inputCount, in, out) -> out.quat(outputPort(), lookAlong(vecInput(0, in), vecInput(1, in)))),
    /**
     * The ratio is clamped to 0..1 so slerp never extrapolates; 0 returns the start rotation, 1
     * the target.
     */
    Q_SLERP(FunctionCategory.VECTOR, "Quaternion Slerp", 3, 3,
            fixedSchema(List.of(SignalType.QUATERNION, SignalType.QUATERNION, SignalType.REAL), SignalType.QUATERNION),
            (inputCount, in, out) -> {
                Quaterniond start = quatInput(0, in);
                Quaterniond target = quatInput(1, in);
                double ratio = clamp01(in.real(input(2)));
                out.quat(outputPort(), sanitizeQuaternion(start.slerp(target, ratio)));
            }),
    Q_MUL(FunctionCategory.VECTOR, "Quaternion Multiply", 2, 2,
            fixedSchema(List.of(SignalType.QUATERNION, SignalType.QUATERNION), SignalType.QUATERNION),
            (inputCount, in, out) -> out.quat(outputPort(),
                    sanitizeQuaternion(quatInput(0, in).mul(quatInput(1, in))))),
    /**
     * A non-finite scale factor is turned into 0 by finite, giving a zero vector.
     */
    V_SCALE(FunctionCategory.VECTOR, "Vector Scale", 2, 2,
            fixedSchema(List.of(SignalType.VEC3, SignalType.REAL), SignalType.VEC3),
            (inputCount, in, out) -> out.vec3(outputPort(), vecInput(0, in).mul(finite(in.real(input(1)))))),
    V_DISTANCE(FunctionCategory.VECTOR, "Vector Distance", 2, 2,
            fixedSchema(List.of(SignalType.VEC3, SignalType.VEC3), SignalType.REAL),
            (inputCount, in, out) -> out.real(outputPort(), vecInput(0, in).distance(vecInput(1, in)))),
    /**
     * Projects input 0 onto input 1: (2,3,0) onto (1,0,0) gives (2,0,0); a near-zero second vector
     * gives the zero vector.
     */
    V_PROJECT(FunctionCategory.VECTOR, "Vector Project", 2, 2,
            fixedSchema(List.of(SignalType.VEC3, SignalType.VEC3), SignalType.VEC3),
            (inputCount, in, out) -> out.vec3(outputPort(), project(vecInput(0, in), vecInput(1, in)))),
    /**
     * The vector is read before project mutates the second input; subtracting the projection
     * leaves the perpendicular part, so (2,3,0) against (1,0,0) gives (0,3,0).
     */
    V_REJECT(FunctionCategory.VECTOR, "Vector Reject", 2, 2,
            fixedSchema(List.of(SignalType.VEC3, SignalType.VEC3), SignalType.VEC3),
            (inputCount, in, out) -> {
                Vector3d vector = vecInput(0, in);
                out.vec3(outputPort(), vector.sub(project(vector, vecInput(1, in))));
            }),
    /**
     * Shortens input 0 to at most the length in input 1 and never lengthens it; see clampLength.
     */
    V_CLAMP_LENGTH(FunctionCategory.VECTOR, "Vector Clamp Length", 2, 2,
            fixedSchema(List.of(SignalType.VEC3, SignalType.REAL), SignalType.VEC3),
            (inputCount, in, out) -> out.vec3(outputPort(), clampLength(vecInput(0, in), in.real(input(1))))),
    /**
     * Unsigned angle in radians between the two vectors, from 0 to π.
     */
    V_ANGLE(FunctionCategory.VECTOR, "Vector Angle", 2, 2,
            fixedSchema(List.of(SignalType.VEC3, SignalType.VEC3), SignalType.REAL),
            (inputCount, in, out) -> out.real(outputPort(), safeAngle(vecInput(0, in), vecInput(1, in)))),
    /**
     * Input 2 is the axis that decides the sign; see safeSignedAngle.
     */
    V_SIGNED_ANGLE(FunctionCategory.VECTOR, "Vector Signed Angle", 3, 3,
            fixedSchema(List.of(SignalType.VEC3, SignalType.VEC3, SignalType.VEC3), SignalType.REAL),
            (inputCount, in, out) -> out.real(outputPort(), safeSignedAngle(vecInput(0, in), vecInput(1, in), vecInput(2, in)))),
    /**
     * The ratio is clamped to 0..1, so a ratio of 2 returns the target vector.
     */
    V_LERP(FunctionCategory.VECTOR, "Vector Lerp", 3, 3,
            fixedSchema(List.of(SignalType.VEC3, SignalType.VEC3, SignalType.REAL), SignalType.VEC3),
            (inputCount, in, out) -> {
                Vector3d start = vecInput(0, in);
                Vector3d target = vecInput(1, in);
                out.vec3(outputPort(), start.lerp(target, clamp01(in.real(input(2)))));
            }),
    Q_CONJUGATE(FunctionCategory.VECTOR, "Quaternion Conjugate", 1, 1,
            fixedSchema(List.of(SignalType.QUATERNION), SignalType.QUATERNION),
            (inputCount, in, out) -> out.quat(outputPort(),
                    sanitizeQuaternion(quatInput(0, in).conjugate()))),
    /**
     * A zero-length quaternion gives identity instead of an undefined inverse.
     */
    Q_INVERSE(FunctionCategory.VECTOR, "Quaternion Inverse", 1, 1,
            fixedSchema(List.of(SignalType.QUATERNION), SignalType.QUATERNION),
            (inputCount, in, out) -> out.quat(outputPort(), inverseQuaternion(quatInput(0, in)))),
    Q_NORMALIZE(FunctionCategory.VECTOR, "Quaternion Normalize", 1, 1,
            fixedSchema(List.of(SignalType.QUATERNION), SignalType.QUATERNION),
            (inputCount, in, out) -> out.quat(outputPort(),
                    normalizeQuaternion(quatInput(0, in)))),
    /**
     * Computes target times conjugate(current) on unit quaternions, the rotation that carries
     * current onto target; equal inputs give identity.
     */
    Q_ERROR(FunctionCategory.VECTOR, "Quaternion Error", 2, 2,
            fixedSchema(List.of(SignalType.QUATERNION, SignalType.QUATERNION), SignalType.QUATERNION),
            (inputCount, in, out) -> {
                Quaterniond target = normalizeQuaternion(quatInput(0, in));
                Quaterniond current = normalizeQuaternion(quatInput(1, in));
                out.quat(outputPort(), normalizeQuaternion(target.mul(current.conjugate())));
            }),
    /**
     * A near-zero axis yields identity, and a non-finite angle is treated as 0.
     */
    Q_FROM_AXIS_ANGLE(FunctionCategory.VECTOR, "Quaternion From Axis Angle", 2, 2,
            fixedSchema(List.of(SignalType.VEC3, SignalType.REAL), SignalType.QUATERNION),
            (inputCount, in, out) -> out.quat(outputPort(),
                    quaternionFromAxisAngle(vecInput(0, in), in.real(input(1))))),
    /**
     * The vector's x, y and z are used as rotation angles in radians about X, then Y, then Z.
     */
    Q_FROM_EULER(FunctionCategory.VECTOR, "Quaternion From Euler", 1, 1,
            fixedSchema(List.of(SignalType.VEC3), SignalType.QUATERNION),
            (inputCount, in, out) -> {
                Vector3d euler = vecInput(0, in);
                out.quat(outputPort(), sanitizeQuaternion(new Quaterniond().rotationXYZ(euler.x(), euler.y(), euler.z())));
            }),
    /**
     * Output uses JOML's XYZ Euler convention, computed after normalizing the input.
     */
    Q_TO_EULER(FunctionCategory.VECTOR, "Quaternion To Euler", 1, 1,
            fixedSchema(List.of(SignalType.QUATERNION), SignalType.VEC3),
            (inputCount, in, out) -> out.vec3(outputPort(),
                    normalizeQuaternion(quatInput(0, in)).getEulerAnglesXYZ(new Vector3d()))),
    /**
     * For a unit quaternion q this undoes Q_TRANSFORM: transforming v by q and then feeding the
     * result here with q returns v up to rounding.
     */
    Q_INVERSE_TRANSFORM(FunctionCategory.VECTOR, "Quaternion Inverse Transform", 2, 2,
            fixedSchema(List.of(SignalType.QUATERNION, SignalType.VEC3), SignalType.VEC3),
            (inputCount, in, out) -> out.vec3(outputPort(),
                    inverseQuaternion(quatInput(0, in)).transform(vecInput(1, in))));
    /**
     * Threshold for treating a scalar as zero; the 1.0E-18 checks on squared lengths below match a
     * length of 1e-9.
     */
    private static final double EPSILON = 1.0E-9;
    /**
     * Encodes as the lowercase constant name; decoding goes through parse, so unknown or blank
     * text becomes PRODUCT instead of a decode error.
     */
    public static final Codec<FunctionKind> CODEC = Codec.STRING.xmap(FunctionKind::parse, value -> value.name().toLowerCase(Locale.ROOT));

    private final FunctionCategory category;
    private final String displayName;
    private final int minInputs;
    private final int maxInputs;
    /**
     * Produces the port layout for a resolved input count; fixed-layout kinds ignore the count.
     */
    private final SchemaFactory schemaFactory;
    /**
     * Writes exactly one value to the "out" port for a resolved input count.
     */
    private final FunctionEvaluator evaluator;

    FunctionKind(
            FunctionCategory category,
            String displayName,
            int minInputs,
            int maxInputs,
            SchemaFactory schemaFactory,
            FunctionEvaluator evaluator
    ) {
        this.category = category;
        this.displayName = displayName;
        this.minInputs = minInputs;
        this.maxInputs = maxInputs;
        this.schemaFactory = schemaFactory;
        this.evaluator = evaluator;
    }

    public FunctionCategory category() {
        return category;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Combines the category's display name and this kind's name, e.g. "<category> / Minimum" for
     * MIN.
     */
    public String optionLabel() {
        return category.displayName() + " / " + displayName;
    }

    public int minInputs() {
        return minInputs;
    }

    public int maxInputs() {
        return maxInputs;
    }

    /**
     * Passes the request with this kind's bounds to BoundedFamilySupport.clampInputCount; schema
     * and evaluate both go through here so layout and evaluation use the same count.
     */
    public int resolveInputCount(int requested) {
        return BoundedFamilySupport.clampInputCount(requested, minInputs, maxInputs);
    }

    public boolean supportsVariableInputCount() {
        return minInputs != maxInputs;
    }

    public ComponentSchema schema(int requestedInputCount) {
        return schemaFactory.create(resolveInputCount(requestedInputCount));
    }

    public void evaluate(int requestedInputCount, SignalReader in, SignalWriter out) {
        evaluator.evaluate(resolveInputCount(requestedInputCount), in, out);
    }

    /**
     * Lenient inverse of the codec's encoder: "q-to euler" is trimmed, has '-' and ' ' turned into
     * '_', and is upper-cased to Q_TO_EULER.
     */
    private static FunctionKind parse(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            // Null or blank input falls back to PRODUCT rather than failing.
            return PRODUCT;
        }
        String normalized = encoded.trim()
                .replace('-', '_')
                .replace(' ', '_')
                .toUpperCase(Locale.ROOT);
        try {
            return FunctionKind.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return PRODUCT;
        }
    }

    private static SchemaFactory variableRealSchema(SignalType outputType) {
        // All inputs are REAL regardless of outputType; the port list comes from
        // BoundedFamilySupport.indexedInputs for the resolved count.
        return inputCount -> ComponentSchema.of(BoundedFamilySupport.indexedInputs(inputCount, SignalType.REAL),
                List.of(PortDef.output(outputName(), outputType)));
    }

    private static SchemaFactory fixedSchema(List<SignalType> inputs, SignalType outputType) {
        return ignored -> ComponentSchema.of(fixedInputs(inputs), List.of(PortDef.output(outputName(), outputType)));
    }

    /**
     * Names each input with BoundedFamilySupport.inputName(index), the same generator input(index)
     * uses, so evaluators find the ports declared here.
     */
    private static List<PortDef> fixedInputs(List<SignalType> inputs) {
        return IntStream.range(0, inputs.size())
                .mapToObj(index -> PortDef.input(BoundedFamilySupport.inputName(index), inputs.get(index)))
                .toList();
    }

    private static FunctionEvaluator unaryReal(DoubleUnaryOperator operator) {
        // Reads input 0 and replaces a NaN or infinite result with 0, e.g. TAN near π/2 can
        // overflow.
        return (inputCount, in, out) -> out.real(outputPort(), finite(operator.applyAsDouble(in.real(input(0)))));
    }

    private static FunctionEvaluator binaryReal(DoubleBinaryOperator operator) {
        return (inputCount, in, out) -> out.real(outputPort(),
                finite(operator.applyAsDouble(in.real(input(0)), in.real(input(1)))));
    }

    /**
     * Reads exactly inputCount ports starting at index 0; the count must already be resolved so
     * these ports exist in the schema.
     */
    private static double[] realInputs(int inputCount, SignalReader in) {
        double[] values = new double[inputCount];
        for (int i = 0; i < inputCount; i++) {
            values[i] = in.real(input(i));
        }
        return values;
    }

    /**
     * A new target vector per call lets evaluators mutate the result in place, as JOML operations
     * do, without affecting other reads.
     */
    private static Vector3d vecInput(int index, SignalReader in) {
        return in.vec3(input(index), new Vector3d());
    }

    /**
     * Non-finite quaternion components are replaced by identity on every read.
     */
    private static Quaterniond quatInput(int index, SignalReader in) {
        return sanitizeQuaternion(in.quat(input(index), new Quaterniond()));
    }

    private static InputPort input(int index) {
        return new InputPort(BoundedFamilySupport.inputName(index));
    }

    private static OutputPort outputPort() {
        return new OutputPort(outputName());
    }

    private static String outputName() {
        return "out";
    }

    private static double safeDiv(double left, double right) {
        return Math.abs(right) < EPSILON ? 0.0 : left / right;
    }

    private static double safeMod(double left, double right) {
        return Math.abs(right) < EPSILON ? 0.0 : left % right;
    }

    /**
     * Exponents within 1e-9 of an integer are treated as that integer; the sign is taken from the
     * base only for odd exponents, so -2 to the power 2 gives 4 and -2 to the power -1 gives -0.5.
     */
    private static double safePow(double base, double exponent) {
        int integerExponent = (int) Math.round(exponent);
        if (Math.abs(exponent - integerExponent) < EPSILON) {
            boolean odd = (integerExponent % 2) != 0;
            double sign = odd ? Math.signum(base) : 1.0;
            return sign * Math.pow(Math.abs(base), integerExponent);
        }
        // Non-integer exponents use the magnitude of the base and reapply its sign, avoiding NaN
        // for negative bases.
        return Math.signum(base) * Math.pow(Math.abs(base), exponent);
    }

    /**
     * Computes the logarithm of |target| in base |base|; base 2 and value -8 give 3.
     */
    private static double safeLog(double base, double target) {
        double normalizedBase = Math.abs(base);
        double normalizedTarget = Math.abs(target);
        if (normalizedBase < EPSILON || normalizedTarget < EPSILON) {
            return 0.0;
        }
        double denominator = Math.log(normalizedBase);
        // A base of magnitude 1 has ln 0, so the result is 0 rather than an infinity.
        if (Math.abs(denominator) < EPSILON) {
            return 0.0;
        }
        return Math.log(normalizedTarget) / denominator;
    }

    private static double normalizeAngle(double radians) {
        // atan2 of sin and cos returns the equivalent angle in -π to π for any finite input.
        return Math.atan2(Math.sin(radians), Math.cos(radians));
    }

    private static double safeAsin(double value) {
        return Math.asin(clamp(value, -1.0, 1.0));
    }

    private static double safeAcos(double value) {
        return Math.acos(clamp(value, -1.0, 1.0));
    }

    private static double clamp01(double value) {
        return clamp(value, 0.0, 1.0);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Replaces NaN and both infinities with 0 so no non-finite value is emitted as a real output.
     */
    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    /**
     * normalize works in place, so the argument itself is changed and returned.
     */
    private static Vector3d safeNormalize(Vector3d vector) {
        if (vector.lengthSquared() < 1.0E-18) {
            return vector.zero();
        }
        return vector.normalize();
    }

    private static Quaterniond lookAlong(Vector3d direction, Vector3d up) {
        // With no direction there is nothing to look along, so identity is returned.
        if (direction.lengthSquared() < 1.0E-18) {
            return new Quaterniond();
        }
        Vector3d safeDirection = safeNormalize(direction);
        // A missing up hint defaults to +Y.
        Vector3d safeUp = up.lengthSquared() < 1.0E-18
                ? new Vector3d(0.0, 1.0, 0.0)
                : safeNormalize(up);
        // An up nearly parallel to the direction cannot define a frame; +Y is substituted, or +X
        // when the direction itself lies near ±Y.
        if (Math.abs(safeDirection.dot(safeUp)) > 0.999) {
            safeUp = Math.abs(safeDirection.y()) < 0.999
                    ? new Vector3d(0.0, 1.0, 0.0)
                    : new Vector3d(1.0, 0.0, 0.0);
        }
        return sanitizeQuaternion(new Quaterniond().lookAlong(
                safeDirection.x(),
                safeDirection.y(),
                safeDirection.z(),
                safeUp.x(),
                safeUp.y(),
                safeUp.z()
        ));
    }

    private static Vector3d project(Vector3d vector, Vector3d onto) {
        double lengthSquared = onto.lengthSquared();
        if (lengthSquared < 1.0E-18) {
            return new Vector3d();
        }
        // Scales onto in place by dot(vector, onto) / |onto|², so the caller's onto vector is
        // changed and returned.
        return onto.mul(vector.dot(onto) / lengthSquared);
    }

    private static Vector3d clampLength(Vector3d vector, double maxLength) {
        // A negative or non-finite limit becomes 0, which shrinks any non-zero vector to the zero
        // vector.
        double safeMax = Math.max(0.0, finite(maxLength));
        double lengthSquared = vector.lengthSquared();
        // Vectors already within the limit are returned unchanged; comparing squared lengths
        // avoids a square root.
        if (lengthSquared < 1.0E-18 || lengthSquared <= safeMax * safeMax) {
            return vector;
        }
        // Rescales to exactly the limit: (3,4,0) with limit 2 gives (1.2,1.6,0).
        return vector.normalize(safeMax);
    }

    private static double safeAngle(Vector3d left, Vector3d right) {
        // The product of the two lengths, computed with one square root.
        double denominator = Math.sqrt(left.lengthSquared() * right.lengthSquared());
        if (denominator < EPSILON) {
            return 0.0;
        }
        // Clamping absorbs rounding that could push the cosine just past ±1 and make acos return
        // NaN.
        return Math.acos(clamp(left.dot(right) / denominator, -1.0, 1.0));
    }

    private static double safeSignedAngle(Vector3d from, Vector3d to, Vector3d axis) {
        if (from.lengthSquared() < 1.0E-18 || to.lengthSquared() < 1.0E-18 || axis.lengthSquared() < 1.0E-18) {
            return 0.0;
        }
        Vector3d safeFrom = from.normalize();
        Vector3d safeTo = to.normalize();
        Vector3d safeAxis = axis.normalize();
        // The copy is needed because cross works in place and safeFrom is used again for the
        // cosine; the sign comes from the axis, so from +X to +Y about +Z gives π/2 and about -Z
        // gives -π/2.
        double sin = safeAxis.dot(new Vector3d(safeFrom).cross(safeTo));
        double cos = clamp(safeFrom.dot(safeTo), -1.0, 1.0);
        return Math.atan2(sin, cos);
    }

    private static Quaterniond quaternionFromAxisAngle(Vector3d axis, double angle) {
        if (axis.lengthSquared() < 1.0E-18) {
            return new Quaterniond();
        }
        // The axis is normalized before building the rotation.
        Vector3d safeAxis = axis.normalize();
        return sanitizeQuaternion(new Quaterniond().rotationAxis(finite(angle), safeAxis.x(), safeAxis.y(), safeAxis.z()));
    }

    private static Quaterniond inverseQuaternion(Quaterniond quaternion) {
        // Squared norm over all four components, used only to reject a near-zero quaternion.
        double lengthSquared = quaternion.x * quaternion.x
                + quaternion.y * quaternion.y
                + quaternion.z * quaternion.z
                + quaternion.w * quaternion.w;
        if (lengthSquared < 1.0E-18) {
            return new Quaterniond();
        }
        // invert works in place on the freshly read quaternion; sanitize catches any non-finite
        // result.
        return sanitizeQuaternion(quaternion.invert());
    }

    private static Quaterniond normalizeQuaternion(Quaterniond quaternion) {
        double lengthSquared = quaternion.x * quaternion.x
                + quaternion.y * quaternion.y
                + quaternion.z * quaternion.z
                + quaternion.w * quaternion.w;
        if (lengthSquared < 1.0E-18) {
            return new Quaterniond();
        }
        // Scales to unit length in place; sanitize catches any non-finite result.
        return sanitizeQuaternion(quaternion.normalize());
    }

    /**
     * Any non-finite component resets the quaternion in place to identity (0, 0, 0, 1).
     */
    private static Quaterniond sanitizeQuaternion(Quaterniond quaternion) {
        return Double.isFinite(quaternion.x)
                && Double.isFinite(quaternion.y)
                && Double.isFinite(quaternion.z)
                && Double.isFinite(quaternion.w)
                ? quaternion
                : quaternion.identity();
    }

    @FunctionalInterface
    private interface SchemaFactory {
        ComponentSchema create(int inputCount);
    }

    @FunctionalInterface
    private interface FunctionEvaluator {
        void evaluate(int inputCount, SignalReader in, SignalWriter out);
    }
}
