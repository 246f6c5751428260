/*
 * Catalogs the math functions of a configurable function component. Each constant bundles a
 * category, a display name, input-count bounds, a factory for its port schema and an evaluator
 * that reads inputs and writes the single port "out". Both schema and evaluate clamp the requested
 * input count to the constant's bounds first, so the declared ports and the ports read agree. Only
 * MIN, MAX and PRODUCT take a variable number of REAL inputs; the rest use fixed port lists and
 * ignore the count.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.InputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.List;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public enum FunctionKind {
    /**
     * MIN and MAX read the resolved number of REAL inputs, and orElse(0.0) supplies the result for
     * an empty array. These variable-count kinds write their result without the finite() filter
     * that unaryReal and binaryReal apply.
     */
    MIN(FunctionCategory.BASIC, "Minimum", 2, 6, variableRealSchema(SignalType.REAL), (count, in, out) -> out.real(outputPort(), java.util.Arrays.stream(realInputs(count, in)).min().orElse(0.0))),
    MAX(FunctionCategory.BASIC, "Maximum", 2, 6, variableRealSchema(SignalType.REAL), (count, in, out) -> out.real(outputPort(), java.util.Arrays.stream(realInputs(count, in)).max().orElse(0.0))),
    /**
     * The product starts at 1.0, the multiplicative identity, so inputs 2, 3 and 0.5 give 3.0.
     */
    PRODUCT(FunctionCategory.BASIC, "Product", 2, 6, variableRealSchema(SignalType.REAL), (count, in, out) -> {
        double product = 1.0;
        for (double value : realInputs(count, in)) {
            product *= value;
        }
        out.real(outputPort(), product);
    }),
    /**
     * Fixed-arity kinds build their ports from the listed types in order, so input 0 has the first
     * type and input 1 the second.
     */
    DIV(FunctionCategory.BASIC, "Divide", 2, 2, fixedSchema(List.of(SignalType.REAL, SignalType.REAL), SignalType.REAL), binaryReal(FunctionKind::safeDiv)),
    POWER(FunctionCategory.BASIC, "Power", 2, 2, fixedSchema(List.of(SignalType.REAL, SignalType.REAL), SignalType.REAL), binaryReal(FunctionKind::safePow)),
    LOGARITHM(FunctionCategory.BASIC, "Logarithm", 2, 2, fixedSchema(List.of(SignalType.REAL, SignalType.REAL), SignalType.REAL), binaryReal(FunctionKind::safeLog)),
    ABS(FunctionCategory.BASIC, "Absolute", 1, 1, fixedSchema(List.of(SignalType.REAL), SignalType.REAL), unaryReal(Math::abs)),

    ANGLE_FIX(FunctionCategory.TRIGONOMETRIC, "Angle Fix", 1, 1, fixedSchema(List.of(SignalType.REAL), SignalType.REAL), unaryReal(FunctionKind::normalizeAngle)),
    RAD(FunctionCategory.TRIGONOMETRIC, "Degrees To Radians", 1, 1, fixedSchema(List.of(SignalType.REAL), SignalType.REAL), unaryReal(Math::toRadians)),
    DEG(FunctionCategory.TRIGONOMETRIC, "Radians To Degrees", 1, 1, fixedSchema(List.of(SignalType.REAL), SignalType.REAL), unaryReal(Math::toDegrees)),
    SIN(FunctionCategory.TRIGONOMETRIC, "Sine", 1, 1, fixedSchema(List.of(SignalType.REAL), SignalType.REAL), unaryReal(Math::sin)),
    COS(FunctionCategory.TRIGONOMETRIC, "Cosine", 1, 1, fixedSchema(List.of(SignalType.REAL), SignalType.REAL), unaryReal(Math::cos)),
    TAN(FunctionCategory.TRIGONOMETRIC, "Tangent", 1, 1, fixedSchema(List.of(SignalType.REAL), SignalType.REAL), unaryReal(Math::tan)),
    ASIN(FunctionCategory.TRIGONOMETRIC, "Arc Sine", 1, 1, fixedSchema(List.of(SignalType.REAL), SignalType.REAL), unaryReal(FunctionKind::safeAsin)),
    ACOS(FunctionCategory.TRIGONOMETRIC, "Arc Cosine", 1, 1, fixedSchema(List.of(SignalType.REAL), SignalType.REAL), unaryReal(FunctionKind::safeAcos)),
    ATAN2(FunctionCategory.TRIGONOMETRIC, "Arc Tangent 2", 2, 2, fixedSchema(List.of(SignalType.REAL, SignalType.REAL), SignalType.REAL), binaryReal(Math::atan2)),

    DOT(FunctionCategory.VECTOR, "Dot Product", 2, 2, fixedSchema(List.of(SignalType.VEC3, SignalType.VEC3), SignalType.REAL), (count, in, out) -> out.real(outputPort(), vecInput(0, in).dot(vecInput(1, in)))),
    CROSS(FunctionCategory.VECTOR, "Cross Product", 2, 2, fixedSchema(List.of(SignalType.VEC3, SignalType.VEC3), SignalType.VEC3), (count, in, out) -> out.vec3(outputPort(), vecInput(0, in).cross(vecInput(1, in)))),
    Q_TRANSFORM(FunctionCategory.VECTOR, "Quaternion Transform", 2, 2, fixedSchema(List.of(SignalType.QUATERNION, SignalType.VEC3), SignalType.VEC3), (count, in, out) -> {
        Quaterniond rotation = quatInput(0, in);
        Vector3d vector = vecInput(1, in);
        out.vec3(outputPort(), rotation.transform(vector));
    }),
    V_MAG(FunctionCategory.VECTOR, "Vector Magnitude", 1, 1, fixedSchema(List.of(SignalType.VEC3), SignalType.REAL), (count, in, out) -> out.real(outputPort(), vecInput(0, in).length())),
    V_NORM(FunctionCategory.VECTOR, "Vector Normalize", 1, 1, fixedSchema(List.of(SignalType.VEC3), SignalType.VEC3), (count, in, out) -> out.vec3(outputPort(), safeNormalize(vecInput(0, in)))),
    /**
     * Input 0 is the viewing direction and input 1 the up vector; lookAlong handles zero or
     * parallel vectors.
     */
    V_LOOK_ALONG(FunctionCategory.VECTOR, "Look Along", 2, 2, fixedSchema(List.of(SignalType.VEC3, SignalType.VEC3), SignalType.QUATERNION), (count, in, out) -> out.quat(outputPort(), lookAlong(vecInput(0, in), vecInput(1, in)))),
    Q_SLERP(FunctionCategory.VECTOR, "Quaternion Slerp", 3, 3, fixedSchema(List.of(SignalType.QUATERNION, SignalType.QUATERNION, SignalType.REAL), SignalType.QUATERNION), (count, in, out) -> {
        Quaterniond start = quatInput(0, in);
        Quaterniond target = quatInput(1, in);
        // The ratio is clamped to [0, 1], so 1.7 gives the target rotation and -0.2 gives the
        // start rotation.
        double ratio = clamp01(in.real(input(2)));
        out.quat(outputPort(), sanitizeQuaternion(start.slerp(target, ratio)));
    }),
    Q_MUL(FunctionCategory.VECTOR, "Quaternion Multiply", 2, 2, fixedSchema(List.of(SignalType.QUATERNION, SignalType.QUATERNION), SignalType.QUATERNION), (count, in, out) -> out.quat(outputPort(), sanitizeQuaternion(quatInput(0, in).mul(quatInput(1, in)))));

    /**
     * Encodes the lowercase constant name. parse accepts any case, with '-' or ' ' in place of
     * '_', so "q-slerp" and "Angle Fix" decode to Q_SLERP and ANGLE_FIX; unknown or blank text
     * falls back to PRODUCT.
     */
    public static final Codec<FunctionKind> CODEC = Codec.STRING.xmap(FunctionKind::parse, value -> value.name().toLowerCase(java.util.Locale.ROOT));

    /**
     * Shared threshold below which a divisor, a logarithm base or target, or an exponent's
     * distance from an integer counts as zero.
     */
    private static final double EPSILON = 1.0E-9;

    private final FunctionCategory category;
    private final String displayName;
    private final int minInputs;
    private final int maxInputs;
    private final SchemaFactory schemaFactory;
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
     * Delegates to the shared clamp, so every count that reaches a schema factory or evaluator
     * follows the same rule.
     */
    public int resolveInputCount(int requested) {
        return BoundedFamilySupport.clampInputCount(requested, minInputs, maxInputs);
    }

    /**
     * True only for MIN, MAX and PRODUCT, whose bounds are 2 to 6; every other constant has equal
     * bounds.
     */
    public boolean supportsVariableInputCount() {
        return minInputs != maxInputs;
    }

    /**
     * This method and evaluate resolve the count the same way, so asking MIN for 10 inputs builds
     * the schema and the evaluation for the same clamped count.
     */
    public ComponentSchema schema(int requestedInputCount) {
        return schemaFactory.create(resolveInputCount(requestedInputCount));
    }

    public void evaluate(int requestedInputCount, SignalReader in, SignalWriter out) {
        evaluator.evaluate(resolveInputCount(requestedInputCount), in, out);
    }

    private static FunctionKind parse(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return PRODUCT;
        }
        String normalized = encoded.trim().replace('-', '_').replace(' ', '_').toUpperCase(java.util.Locale.ROOT);
        try {
            return FunctionKind.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return PRODUCT;
        }
    }

    /**
     * Input ports come from BoundedFamilySupport.indexedInputs and are all REAL. Only the output
     * type is a parameter, and every caller here passes REAL.
     */
    private static SchemaFactory variableRealSchema(SignalType outputType) {
        return inputCount -> ComponentSchema.of(
                BoundedFamilySupport.indexedInputs(inputCount, SignalType.REAL),
                List.of(com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef.output(outputName(), outputType))
        );
    }

    private static SchemaFactory fixedSchema(List<SignalType> inputs, SignalType outputType) {
        // The requested count is ignored, because the port list is fixed by the types given when
        // the constant is built.
        return ignored -> ComponentSchema.of(
                fixedInputs(inputs),
                List.of(com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef.output(outputName(), outputType))
        );
    }

    private static List<com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef> fixedInputs(List<SignalType> inputs) {
        // Names each port with inputName(index), the same naming that input(index) uses when
        // evaluators read, so reads hit the declared ports.
        return java.util.stream.IntStream.range(0, inputs.size())
                .mapToObj(index -> com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef.input(BoundedFamilySupport.inputName(index), inputs.get(index)))
                .toList();
    }

    private static FunctionEvaluator unaryReal(DoubleUnaryOperator operator) {
        // Reads input 0 only. finite() turns NaN or infinite results into 0.0, so an infinite
        // input to SIN gives 0.0 instead of NaN.
        return (count, in, out) -> out.real(outputPort(), finite(operator.applyAsDouble(in.real(input(0)))));
    }

    private static FunctionEvaluator binaryReal(DoubleBinaryOperator operator) {
        // Reads inputs 0 and 1 in that order, so for ATAN2 input 0 is y and input 1 is x, matching
        // Math.atan2(y, x).
        return (count, in, out) -> out.real(outputPort(), finite(operator.applyAsDouble(in.real(input(0)), in.real(input(1)))));
    }

    private static double[] realInputs(int inputCount, SignalReader in) {
        double[] values = new double[inputCount];
        for (int i = 0; i < inputCount; i++) {
            values[i] = in.real(input(i));
        }
        return values;
    }

    private static Vector3d vecInput(int index, SignalReader in) {
        return in.vec3(input(index), new Vector3d());
    }

    private static org.joml.Quaterniond quatInput(int index, SignalReader in) {
        // Sanitizes on read, so a quaternion input with any non-finite component is used as the
        // identity.
        return sanitizeQuaternion(in.quat(input(index), new org.joml.Quaterniond()));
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

    private static double safeDiv(double numerator, double denominator) {
        // A divisor smaller in magnitude than 1e-9 gives 0.0 instead of a huge or infinite
        // quotient: 5 / 1e-10 gives 0.0, while 5 / 1e-8 gives 5e8.
        return Math.abs(denominator) < EPSILON ? 0.0 : numerator / denominator;
    }

    /**
     * Math.pow returns NaN for a negative base with a fractional exponent, so the sign is handled
     * here instead. An integral exponent (exact, or within 1e-9 of an integer) follows normal
     * parity: (-2)^3 = -8 and (-2)^2 = 4. Any other exponent applies to the magnitude and keeps
     * the base's sign, so (-8)^(1/3) is about -2.
     */
    private static double safePow(double base, double exponent) {
        // An exponent of 2.0000000001 lies within 1e-9 of 2 and takes the integral path. A zero
        // base with a negative exponent yields infinity or NaN in either branch, and POWER's
        // finite() maps that to 0.0.
        int integerExponent = (int) Math.round(exponent);
        if (Math.abs(exponent - integerExponent) < EPSILON) {
            boolean odd = integerExponent % 2 != 0;
            double sign = odd ? Math.signum(base) : 1.0;
            return sign * Math.pow(Math.abs(base), integerExponent);
        }
        return Math.signum(base) * Math.pow(Math.abs(base), exponent);
    }

    private static double safeLog(double base, double target) {
        // Only magnitudes are used, so log base -2 of 8 equals log base 2 of 8, which is ln 8 / ln
        // 2 = 3.
        double normalizedBase = Math.abs(base);
        double normalizedTarget = Math.abs(target);
        // A base or target below 1e-9 in magnitude gives 0.0 instead of a logarithm of zero.
        if (normalizedBase < EPSILON || normalizedTarget < EPSILON) {
            return 0.0;
        }
        double denominator = Math.log(normalizedBase);
        // A base of 1 or -1 has ln 1 = 0 and would make the quotient divide by zero, so the result
        // is 0.0.
        if (Math.abs(denominator) < EPSILON) {
            return 0.0;
        }
        return Math.log(normalizedTarget) / denominator;
    }

    private static double normalizeAngle(double radians) {
        // Taking atan2 of the sine and cosine wraps any angle into [-pi, pi]; for example 3*pi/2
        // becomes -pi/2.
        return Math.atan2(Math.sin(radians), Math.cos(radians));
    }

    private static double safeAsin(double value) {
        // Clamping keeps the argument inside asin's domain, so 1.5 gives pi/2 instead of NaN.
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

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private static Vector3d safeNormalize(Vector3d vector) {
        // A squared length below 1e-18 means a length below 1e-9. Such vectors are zeroed rather
        // than divided by a near-zero length. Both branches modify and return the argument itself,
        // because JOML's zero and normalize work in place.
        if (vector.lengthSquared() < 1e-18) {
            return vector.zero();
        }
        return vector.normalize();
    }

    private static org.joml.Quaterniond lookAlong(Vector3d direction, Vector3d up) {
        if (direction.lengthSquared() < 1e-18) {
            return new org.joml.Quaterniond();
        }
        Vector3d safeDirection = safeNormalize(direction);
        Vector3d safeUp = up.lengthSquared() < 1e-18
                ? new Vector3d(0.0, 1.0, 0.0)
                : safeNormalize(up);
        // When direction and up are within about 2.6 degrees of parallel (|dot| above 0.999), up
        // is swapped for +Y, or for +X if the direction lies near the Y axis. Either replacement
        // has |dot| below 0.999 with the direction.
        if (Math.abs(safeDirection.dot(safeUp)) > 0.999) {
            safeUp = Math.abs(safeDirection.y()) < 0.999
                    ? new Vector3d(0.0, 1.0, 0.0)
                    : new Vector3d(1.0, 0.0, 0.0);
        }
        return sanitizeQuaternion(new org.joml.Quaterniond().lookAlong(
                safeDirection.x(), safeDirection.y(), safeDirection.z(),
                safeUp.x(), safeUp.y(), safeUp.z()
        ));
    }

    private static org.joml.Quaterniond sanitizeQuaternion(org.joml.Quaterniond quaternion) {
        // A quaternion with any non-finite component is reset to identity in place and returned; a
        // finite one is returned unchanged.
        return Double.isFinite(quaternion.x) && Double.isFinite(quaternion.y) && Double.isFinite(quaternion.z) && Double.isFinite(quaternion.w)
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
