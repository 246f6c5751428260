/*
 * Describes the shape a port carries: a kind plus, for BUNDLE only, named field types that may
 * nest further bundles. The constructor normalizes the fields. Non-bundle kinds always end up with
 * an empty map. Bundles get checked names, non-null field types and an unmodifiable copy, so later
 * changes to the caller's map don't reach the type. defaultValue builds a zero value of this shape
 * and accepts checks a value recursively against it; PortDef and SignalFrame both rely on these
 * two methods.
 */
package com.brabefen.synaxis.foundation.cimulink.core.signal;

import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;

import java.util.LinkedHashMap;
import java.util.Map;

public record SignalType(SignalKind kind, Map<String, SignalType> fields) {

    /**
     * Shared constants cover the kinds that have no fields; there is no BUNDLE constant because a
     * bundle needs its field map, which bundle(...) supplies.
     */
    public static final SignalType REAL = new SignalType(SignalKind.REAL);
    public static final SignalType BOOLEAN = new SignalType(SignalKind.BOOLEAN);
    public static final SignalType VEC3 = new SignalType(SignalKind.VEC3);
    public static final SignalType QUATERNION = new SignalType(SignalKind.QUATERNION);
    public static final SignalType POSE = new SignalType(SignalKind.POSE);
    public static final SignalType TWIST = new SignalType(SignalKind.TWIST);

    public SignalType(SignalKind kind) {
        this(kind, Map.of());
    }

    public SignalType {
        if (kind == null) {
            throw new IllegalArgumentException("Signal kind cannot be null");
        }
        // Fields passed with a non-bundle kind are dropped, so new SignalType(REAL, Map.of("a",
        // REAL)) equals SignalType.REAL under record equality.
        if (kind == SignalKind.BUNDLE) {
            Map<String, SignalType> checked = new LinkedHashMap<>();
            // A null field map for a bundle gives a bundle with no fields.
            if (fields != null) {
                fields.forEach((name, type) -> checked.put(
                        CimulinkNames.requireName(name, "bundle field"),
                        requireType(type, name)
                ));
            }
            fields = Map.copyOf(checked);
        } else {
            fields = Map.of();
        }
    }

    public static SignalType bundle(Map<String, SignalType> fields) {
        return new SignalType(SignalKind.BUNDLE, fields);
    }

    public SignalValue defaultValue() {
        return switch (kind) {
            case REAL -> new SignalValue.Real(0.0);
            case BOOLEAN -> new SignalValue.Bool(false);
            case VEC3 -> new SignalValue.Vec3(0.0, 0.0, 0.0);
            // Components (0, 0, 0, 1) are the identity rotation, which matches the null fallback
            // in SignalValue.Quaternion.
            case QUATERNION -> new SignalValue.Quaternion(0.0, 0.0, 0.0, 1.0);
            case POSE -> new SignalValue.Pose(
                    new SignalValue.Vec3(0.0, 0.0, 0.0),
                    new SignalValue.Quaternion(0.0, 0.0, 0.0, 1.0)
            );
            case TWIST -> new SignalValue.Twist(
                    new SignalValue.Vec3(0.0, 0.0, 0.0),
                    new SignalValue.Vec3(0.0, 0.0, 0.0)
            );
            // Recurses through the field types, so nested bundles get defaults all the way down.
            case BUNDLE -> new SignalValue.Bundle(defaultFields());
        };
    }

    public boolean accepts(SignalValue value) {
        // A null value never matches, which is why SignalFrame can never hold a null.
        if (value == null || value.kind() != kind) {
            return false;
        }
        // Non-bundle kinds are checked by kind alone, and their numeric contents are never
        // inspected.
        if (kind != SignalKind.BUNDLE) {
            return true;
        }
        SignalValue.Bundle bundle = (SignalValue.Bundle) value;
        // The key sets must match exactly. For type {a: REAL}, the value {a: Real(1), b:
        // Bool(true)} fails here, while {a: Bool(true)} passes this check but fails below.
        if (!bundle.fields().keySet().equals(fields.keySet())) {
            return false;
        }
        // Each field is checked by its own type, recursing into nested bundles.
        return fields.entrySet().stream().allMatch(entry -> entry.getValue().accepts(bundle.fields().get(entry.getKey())));
    }

    private Map<String, SignalValue> defaultFields() {
        Map<String, SignalValue> defaults = new LinkedHashMap<>();
        fields.forEach((name, type) -> defaults.put(name, type.defaultValue()));
        return defaults;
    }

    private static SignalType requireType(SignalType type, String name) {
        if (type == null) {
            throw new IllegalArgumentException("Bundle field " + name + " has no signal type");
        }
        return type;
    }
}
