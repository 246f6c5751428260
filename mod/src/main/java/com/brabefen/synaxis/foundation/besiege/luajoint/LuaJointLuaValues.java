/*
 * Converts Lua arguments from joint scripts into Java values: vectors, directions, locked-axis
 * sets and optional scalars. Each helper treats nil or a null LuaValue as absent and returns its
 * fallback. Bad input is reported as a LuaError whose message starts with the caller's role name,
 * so the script sees which argument was wrong.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.joml.Vector3d;
import org.joml.Vector3dc;

final class LuaJointLuaValues {

    private LuaJointLuaValues() {
    }

    /**
     * Accepts a table with named x/y/z fields or positional entries 1/2/3. A named field wins over
     * its position and a missing component is 0, so {1, y=5} gives (1, 5, 0). Non-table values are
     * rejected, and each component must be finite.
     */
    static Vector3d vector(LuaValue value, Vector3dc fallback, String role) {
        if (value == null || value.isnil()) {
            return fallback == null ? new Vector3d() : new Vector3d(fallback);
        }
        if (!value.istable()) {
            throw new LuaError(role + " must be a Vector3d or table");
        }
        LuaValue xValue = firstPresent(value.get("x"), value.get(1));
        LuaValue yValue = firstPresent(value.get("y"), value.get(2));
        LuaValue zValue = firstPresent(value.get("z"), value.get(3));
        double x = xValue.isnil() ? 0.0 : xValue.checkdouble();
        double y = yValue.isnil() ? 0.0 : yValue.checkdouble();
        double z = zValue.isnil() ? 0.0 : zValue.checkdouble();
        requireFinite(x, role + ".x");
        requireFinite(y, role + ".y");
        requireFinite(z, role + ".z");
        return new Vector3d(x, y, z);
    }

    /**
     * A string picks an axis token; any other value is read as in vector() and rejected only when
     * its squared length is under 1e-12. The result isn't normalized, so {2,0,0} comes back as
     * (2,0,0).
     */
    static Vector3d direction(LuaValue value, Vector3dc fallback, String role) {
        if (value == null || value.isnil()) {
            return fallback == null ? new Vector3d(1.0, 0.0, 0.0) : new Vector3d(fallback);
        }
        if (value.isstring()) {
            return directionToken(value.checkjstring(), role);
        }
        Vector3d vector = vector(value, fallback, role);
        if (vector.lengthSquared() < 1.0E-12) {
            throw new LuaError(role + " must not be zero");
        }
        return vector;
    }

    /**
     * A single string locks one axis. A table is walked with next() over every key, array or hash,
     * and only string values are used; other entries are skipped silently. Repeats collapse in the
     * set, and the returned EnumSet is mutable.
     */
    static Set<ConstraintAxis> lockedAxes(LuaValue value) {
        EnumSet<ConstraintAxis> axes = EnumSet.noneOf(ConstraintAxis.class);
        if (value == null || value.isnil()) {
            return axes;
        }
        if (value.isstring()) {
            axes.add(axis(value.checkjstring()));
            return axes;
        }
        if (!value.istable()) {
            throw new LuaError("locked must be a string or table");
        }
        LuaTable table = value.checktable();
        LuaValue key = LuaValue.NIL;
        while (true) {
            Varargs next = table.next(key);
            key = next.arg1();
            if (key.isnil()) {
                return axes;
            }
            LuaValue item = next.arg(2);
            if (item.isstring()) {
                axes.add(axis(item.checkjstring()));
            }
        }
    }

    static boolean optionalBoolean(LuaValue value, boolean fallback) {
        // checkboolean raises a LuaError for non-boolean values instead of applying Lua
        // truthiness.
        return value == null || value.isnil() ? fallback : value.checkboolean();
    }

    static double optionalDouble(LuaValue value, double fallback, String role) {
        if (value == null || value.isnil()) {
            return fallback;
        }
        double number = value.checkdouble();
        requireFinite(number, role);
        return number;
    }

    static String optionalString(LuaValue value, String fallback) {
        return value == null || value.isnil() ? fallback : value.checkjstring();
    }

    /**
     * Trims, uppercases and turns hyphens into underscores, so " angular-y " becomes ANGULAR_Y.
     * Only names with a LINEAR_ or ANGULAR_ prefix reach valueOf, and its failure is rethrown as a
     * LuaError.
     */
    private static ConstraintAxis axis(String value) {
        String normalized = value == null ? "" : value.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        if (!normalized.startsWith("LINEAR_") && !normalized.startsWith("ANGULAR_")) {
            throw new LuaError("Unknown locked axis '" + value + "'");
        }
        try {
            return ConstraintAxis.valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            throw new LuaError("Unknown locked axis '" + value + "'");
        }
    }

    /**
     * Case-insensitive after trimming, and a bare letter means the positive axis: "X" gives (1, 0,
     * 0).
     */
    private static Vector3d directionToken(String value, String role) {
        String token = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (token) {
            case "+x", "x" -> new Vector3d(1.0, 0.0, 0.0);
            case "-x" -> new Vector3d(-1.0, 0.0, 0.0);
            case "+y", "y" -> new Vector3d(0.0, 1.0, 0.0);
            case "-y" -> new Vector3d(0.0, -1.0, 0.0);
            case "+z", "z" -> new Vector3d(0.0, 0.0, 1.0);
            case "-z" -> new Vector3d(0.0, 0.0, -1.0);
            default -> throw new LuaError(role + " must be one of +x, -x, +y, -y, +z, -z");
        };
    }

    /**
     * Returns the second value even when it is also nil; callers treat that as a missing
     * component.
     */
    private static LuaValue firstPresent(LuaValue first, LuaValue second) {
        return first == null || first.isnil() ? second : first;
    }

    private static void requireFinite(double value, String role) {
        if (!Double.isFinite(value)) {
            throw new LuaError(role + " must be finite");
        }
    }
}
