/*
 * Translates between Synaxis signal kinds, signal types, encoded kind names and LDGraph type
 * handles. Real and boolean map to the built-in DOUBLE and BOOL handles. The five other kinds get
 * custom handles keyed by private empty marker classes. Most conversions pass through SignalKind,
 * where a null, blank or unrecognized input becomes REAL. The one exception is
 * signalType(TypeHandle), which throws on a handle it does not know. A bundle always converts to a
 * bundle type with an empty map.
 */
package com.brabefen.synaxis.foundation.ui.ldgraph;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandle;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandleHelpers;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandles;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalKind;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Maps Synaxis signal kinds and types to LDGraph type handles.
 */
public final class SynaxisLdGraphTypes {
    /**
     * The marker class acts as the type token, followed by the handle id and its label.
     */
    public static final TypeHandle VEC3_SIGNAL =
            TypeHandleHelpers.customType(Vec3Signal.class, "synaxis:circuit_signal_vec3", "Vec3");
    public static final TypeHandle QUATERNION_SIGNAL =
            TypeHandleHelpers.customType(QuaternionSignal.class, "synaxis:circuit_signal_quaternion", "Quaternion");
    public static final TypeHandle POSE_SIGNAL =
            TypeHandleHelpers.customType(PoseSignal.class, "synaxis:circuit_signal_pose", "Pose");
    public static final TypeHandle TWIST_SIGNAL =
            TypeHandleHelpers.customType(TwistSignal.class, "synaxis:circuit_signal_twist", "Twist");
    public static final TypeHandle BUNDLE_SIGNAL =
            TypeHandleHelpers.customType(BundleSignal.class, "synaxis:circuit_signal_bundle", "Bundle");
    /**
     * isSignalTypeHandle treats exactly these seven handles as signal handles.
     */
    public static final List<TypeHandle> SIGNAL_TYPES = List.of(
            TypeHandles.DOUBLE,
            TypeHandles.BOOL,
            VEC3_SIGNAL,
            QUATERNION_SIGNAL,
            POSE_SIGNAL,
            TWIST_SIGNAL,
            BUNDLE_SIGNAL);

    private SynaxisLdGraphTypes() {
    }

    public static TypeHandle typeHandle(SignalKind kind) {
        // A null kind counts as REAL. The switch expression has no default, so adding a SignalKind
        // constant stops this from compiling until a case is added.
        return switch (kind == null ? SignalKind.REAL : kind) {
            case REAL -> TypeHandles.DOUBLE;
            case BOOLEAN -> TypeHandles.BOOL;
            case VEC3 -> VEC3_SIGNAL;
            case QUATERNION -> QUATERNION_SIGNAL;
            case POSE -> POSE_SIGNAL;
            case TWIST -> TWIST_SIGNAL;
            case BUNDLE -> BUNDLE_SIGNAL;
        };
    }

    public static TypeHandle typeHandle(@Nullable SignalType type) {
        return typeHandle(type == null ? SignalKind.REAL : type.kind());
    }

    public static TypeHandle typeHandle(String encoded) {
        return typeHandle(signalKind(encoded));
    }

    /**
     * Handles are compared with equals in turn. An unknown handle throws, unlike the string and
     * kind paths, which fall back to REAL.
     */
    public static SignalType signalType(TypeHandle typeHandle) {
        if (TypeHandles.DOUBLE.equals(typeHandle))
            return SignalType.REAL;
        if (TypeHandles.BOOL.equals(typeHandle))
            return SignalType.BOOLEAN;
        if (VEC3_SIGNAL.equals(typeHandle))
            return SignalType.VEC3;
        if (QUATERNION_SIGNAL.equals(typeHandle))
            return SignalType.QUATERNION;
        if (POSE_SIGNAL.equals(typeHandle))
            return SignalType.POSE;
        if (TWIST_SIGNAL.equals(typeHandle))
            return SignalType.TWIST;
        if (BUNDLE_SIGNAL.equals(typeHandle))
            return SignalType.bundle(Map.of());
        throw new IllegalArgumentException("Unsupported LDGraph signal type handle: " + typeHandle);
    }

    public static boolean isSignalTypeHandle(TypeHandle typeHandle) {
        return SIGNAL_TYPES.contains(typeHandle);
    }

    /**
     * Never throws on bad text, because unrecognized strings resolve to REAL.
     */
    public static SignalType signalType(String encoded) {
        return signalType(signalKind(encoded));
    }

    public static SignalType signalType(@Nullable SignalKind kind) {
        return switch (kind == null ? SignalKind.REAL : kind) {
            case REAL -> SignalType.REAL;
            case BOOLEAN -> SignalType.BOOLEAN;
            case VEC3 -> SignalType.VEC3;
            case QUATERNION -> SignalType.QUATERNION;
            case POSE -> SignalType.POSE;
            case TWIST -> SignalType.TWIST;
            case BUNDLE -> SignalType.bundle(Map.of());
        };
    }

    public static SignalKind signalKind(@Nullable String encoded) {
        // Trims, turns dashes and spaces into underscores, then uppercases. For example, " boolean
        // " becomes BOOLEAN, "vec-3" becomes "VEC_3" and falls back to REAL, and null or blank
        // input becomes REAL directly.
        String normalized = encoded == null || encoded.isBlank()
                ? SignalKind.REAL.name()
                : encoded.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        try {
            return SignalKind.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return SignalKind.REAL;
        }
    }

    /**
     * Returns the name of the signal's kind; a null type counts as REAL.
     */
    public static String signalTypeName(@Nullable SignalType type) {
        // Gives the constant name, for example "VEC3", which signalKind reads back to the same
        // kind.
        return (type == null ? SignalType.REAL : type).kind().name();
    }

    public static String signalTypeDisplayName(@Nullable SignalType type) {
        return signalKindDisplayName(type == null ? SignalKind.REAL : type.kind());
    }

    public static String signalKindDisplayName(@Nullable SignalKind kind) {
        return switch (kind == null ? SignalKind.REAL : kind) {
            case REAL -> "Real";
            case BOOLEAN -> "Boolean";
            case VEC3 -> "Vec3";
            case QUATERNION -> "Quaternion";
            case POSE -> "Pose";
            case TWIST -> "Twist";
            case BUNDLE -> "Bundle";
        };
    }

    /**
     * Empty on purpose: only their Class objects are used, as type tokens for customType.
     */
    private static final class Vec3Signal {
    }

    private static final class QuaternionSignal {
    }

    private static final class PoseSignal {
    }

    private static final class TwistSignal {
    }

    private static final class BundleSignal {
    }
}
