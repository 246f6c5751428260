/*
 * Holds static conversions between Cimulink signal values and Lua values, and keeps no state.
 * toLua walks a SignalValue recursively and builds vectors and quaternions through the phys
 * helpers when Globals are given, or plain tables otherwise. Reading back takes one of two paths:
 * requireSignalType follows a declared SignalType, while inferSignalValue works out the shape and
 * hands poses and twists to requireSignalType. Nested reads add dotted names to the context, so an
 * error names the exact path, such as out.position.x.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitPhysApi;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Converts between signal values and Lua values. Vectors and quaternions go to Lua through
 * LuacuitPhysApi, so they become prelude Vector3d/Quaterniond objects when the prelude defines
 * them. Coming back, a table is read by its x/y/z(/w) fields, or array slots 1-4 when a field is
 * absent. Bad values raise LuaError with the caller's context first.
 */
public final class LuacuitValueCodec {
    /**
     * Nesting limit for inferred bundles, so a table that contains itself fails instead of
     * recursing forever.
     */
    private static final int MAX_BUNDLE_DEPTH = 16;

    private LuacuitValueCodec() {
    }

    /**
     * Null gives nil. Poses, twists and bundles become plain tables keyed by their component
     * names (position/orientation, velocity/omega, field names).
     */
    public static LuaValue toLua(Globals globals, SignalValue value) {
        // A Java null comes out as Lua nil.
        if (value == null) {
            return LuaValue.NIL;
        }
        // There is no default branch, so each SignalValue variant must have its own case here.
        return switch (value) {
            case SignalValue.Real real -> LuaValue.valueOf(real.value());
            case SignalValue.Bool bool -> LuaValue.valueOf(bool.value());
            case SignalValue.Vec3 vec -> vector(globals, vec);
            case SignalValue.Quaternion quaternion -> quaternion(globals, quaternion);
            case SignalValue.Pose pose -> {
                LuaTable table = new LuaTable();
                table.set("position", vector(globals, pose.position()));
                table.set("orientation", quaternion(globals, pose.orientation()));
                yield table;
            }
            case SignalValue.Twist twist -> {
                LuaTable table = new LuaTable();
                table.set("velocity", vector(globals, twist.velocity()));
                table.set("omega", vector(globals, twist.omega()));
                yield table;
            }
            case SignalValue.Bundle bundle -> {
                LuaTable table = new LuaTable();
                // Each field is converted recursively with the same globals and keeps its bundle
                // name as the key.
                bundle.fields().forEach((name, field) -> table.set(name, toLua(globals, field)));
                yield table;
            }
        };
    }

    /**
     * Reads value as the given type. Numbers accept numeric strings, as checkdouble does; every
     * vector or quaternion component must be present. A bundle reads exactly the fields its type
     * names and ignores other keys.
     */
    public static SignalValue requireSignalType(SignalType type, LuaValue value, String context) {
        // A null type raises IllegalArgumentException, while bad values raise LuaError.
        if (type == null) {
            throw new IllegalArgumentException(context + " has no signal type");
        }
        // A Java null is treated as nil, so it fails each type check with "got nil".
        LuaValue safe = value == null ? LuaValue.NIL : value;
        return switch (type.kind()) {
            case REAL -> new SignalValue.Real(number(safe, context));
            case BOOLEAN -> {
                // Only a real boolean passes; nil or 0 is not coerced by Lua truthiness.
                if (!safe.isboolean()) {
                    throw mismatch(context, "a boolean", safe);
                }
                yield new SignalValue.Bool(safe.toboolean());
            }
            case VEC3 -> vec3(safe, context);
            case QUATERNION -> quaternion(safe, context);
            case POSE -> {
                // The table check comes first, so a non-table is reported as "must be a pose
                // table" before any nested field is read.
                requireTable(safe, context, "a pose table");
                yield new SignalValue.Pose(
                        vec3(safe.get("position"), context + ".position"),
                        quaternion(safe.get("orientation"), context + ".orientation")
                );
            }
            case TWIST -> {
                requireTable(safe, context, "a twist table");
                yield new SignalValue.Twist(
                        vec3(safe.get("velocity"), context + ".velocity"),
                        vec3(safe.get("omega"), context + ".omega")
                );
            }
            case BUNDLE -> {
                requireTable(safe, context, "a bundle table");
                Map<String, SignalValue> fields = new LinkedHashMap<>();
                // Fields come in the order type.fields() gives them; a missing REAL field fails
                // with its path, e.g. cfg.gain must be a number, got nil.
                type.fields().forEach((name, fieldType) ->
                        fields.put(name, requireSignalType(fieldType, safe.get(name), context + "." + name)));
                yield new SignalValue.Bundle(fields);
            }
        };
    }

    /**
     * Picks the type from the value itself: boolean, number (not numeric strings), then for tables
     * quaternion (x, y, z, w), vec3 (x, y, z), pose (position and orientation), twist (velocity and
     * omega), and otherwise a bundle of the table's string keys. Nil, strings and functions cannot
     * be stored.
     */
    public static SignalValue inferSignalValue(LuaValue value, String context) {
        return infer(value == null ? LuaValue.NIL : value, context, 0);
    }

    private static SignalValue infer(LuaValue value, String context, int depth) {
        // A signal needs a concrete type, so nil has nothing to infer from.
        if (value.isnil()) {
            throw new LuaError(context + " cannot be nil");
        }
        if (value.type() == LuaValue.TBOOLEAN) {
            return new SignalValue.Bool(value.toboolean());
        }
        // The type tag is tested here, so a numeric string such as "3" is not a number and reaches
        // the "cannot hold a string value" error.
        if (value.type() == LuaValue.TNUMBER) {
            return new SignalValue.Real(value.todouble());
        }
        if (!value.istable()) {
            throw new LuaError(context + " cannot hold a " + value.typename() + " value");
        }
        // All four components are read before the shape tests; {1, 2, 3} yields x, y, z from slots
        // 1-3 and infers a Vec3.
        LuaValue x = component(value, "x", 1);
        LuaValue y = component(value, "y", 2);
        LuaValue z = component(value, "z", 3);
        LuaValue w = component(value, "w", 4);
        // {x = "1", y = 2, z = 3} is not a vector here; it falls through to the bundle walk and
        // fails on the string field x.
        if (isNumber(x) && isNumber(y) && isNumber(z)) {
            return isNumber(w)
                    ? new SignalValue.Quaternion(x.todouble(), y.todouble(), z.todouble(), w.todouble())
                    : new SignalValue.Vec3(x.todouble(), y.todouble(), z.todouble());
        }
        // A pose or twist is recognised only when both fields are non-nil; the strict reader then
        // checks their contents, so a malformed pose errors instead of becoming a bundle.
        if (!value.get("position").isnil() && !value.get("orientation").isnil()) {
            return requireSignalType(SignalType.POSE, value, context);
        }
        if (!value.get("velocity").isnil() && !value.get("omega").isnil()) {
            return requireSignalType(SignalType.TWIST, value, context);
        }
        // This is checked only before entering a bundle, so a table at depth 16, the seventeenth
        // level, fails; a table that contains itself ends here.
        if (depth >= MAX_BUNDLE_DEPTH) {
            throw new LuaError(context + " nests deeper than " + MAX_BUNDLE_DEPTH + " tables");
        }
        Map<String, SignalValue> fields = new LinkedHashMap<>();
        // The table is walked with next(), starting from a nil key and stopping when next returns
        // a nil key.
        LuaValue key = LuaValue.NIL;
        while (true) {
            Varargs next = value.next(key);
            key = next.arg1();
            if (key.isnil()) {
                break;
            }
            // Number keys are rejected, so {1, 2}, which has too few slots for a vector, fails
            // here instead of being stored.
            if (key.type() != LuaValue.TSTRING) {
                throw new LuaError(context + " table keys must be field names, got " + key.typename());
            }
            // Field order follows the table's next() iteration, which need not match the order in
            // the script's source.
            String name = fieldName(key.tojstring(), context);
            fields.put(name, infer(next.arg(2), context + "." + name, depth + 1));
        }
        return new SignalValue.Bundle(fields);
    }

    private static LuaValue vector(Globals globals, SignalValue.Vec3 value) {
        // LuacuitPhysApi.toLuaVec reads from globals, so null globals is handled here with a plain
        // {x, y, z} table.
        if (globals == null) {
            LuaTable table = new LuaTable();
            table.set("x", LuaValue.valueOf(value.x()));
            table.set("y", LuaValue.valueOf(value.y()));
            table.set("z", LuaValue.valueOf(value.z()));
            return table;
        }
        return LuacuitPhysApi.toLuaVec(globals, new Vector3d(value.x(), value.y(), value.z()));
    }

    private static LuaValue quaternion(Globals globals, SignalValue.Quaternion value) {
        // This is the same fallback for null globals as vector, with w added as the fourth field.
        if (globals == null) {
            LuaTable table = new LuaTable();
            table.set("x", LuaValue.valueOf(value.x()));
            table.set("y", LuaValue.valueOf(value.y()));
            table.set("z", LuaValue.valueOf(value.z()));
            table.set("w", LuaValue.valueOf(value.w()));
            return table;
        }
        return LuacuitPhysApi.toLuaQuat(globals, new Quaterniond(value.x(), value.y(), value.z(), value.w()));
    }

    /**
     * Components go through number(), so numeric strings are accepted: {"1", 2, 3} reads as (1, 2,
     * 3), which infer would reject.
     */
    private static SignalValue.Vec3 vec3(LuaValue value, String context) {
        requireTable(value, context, "a vec3 table");
        return new SignalValue.Vec3(
                number(component(value, "x", 1), context + ".x"),
                number(component(value, "y", 2), context + ".y"),
                number(component(value, "z", 3), context + ".z")
        );
    }

    private static SignalValue.Quaternion quaternion(LuaValue value, String context) {
        requireTable(value, context, "a quaternion table");
        return new SignalValue.Quaternion(
                number(component(value, "x", 1), context + ".x"),
                number(component(value, "y", 2), context + ".y"),
                number(component(value, "z", 3), context + ".z"),
                number(component(value, "w", 4), context + ".w")
        );
    }

    private static double number(LuaValue value, String context) {
        if (value == null || !value.isnumber()) {
            throw mismatch(context, "a number", value == null ? LuaValue.NIL : value);
        }
        return value.todouble();
    }

    /**
     * The named field wins; the array slot is read only when the field is nil.
     */
    private static LuaValue component(LuaValue table, String name, int index) {
        // For example, {x = 5, [1] = 9} gives 5, and {9} with no x field gives 9.
        LuaValue named = table.get(name);
        return named.isnil() ? table.get(index) : named;
    }

    private static boolean isNumber(LuaValue value) {
        // This checks the type tag rather than isnumber, so numeric strings do not count.
        return value.type() == LuaValue.TNUMBER;
    }

    private static void requireTable(LuaValue value, String context, String expected) {
        // Nil and other non-tables fail with the expected shape named, e.g. "must be a vec3 table,
        // got number".
        if (!value.istable()) {
            throw mismatch(context, expected, value);
        }
    }

    private static String fieldName(String name, String context) {
        try {
            // The IllegalArgumentException from requireName is rethrown as a LuaError with the
            // same message, so the script sees it like any other conversion error.
            return CimulinkNames.requireName(name, context + " field");
        } catch (IllegalArgumentException invalid) {
            throw new LuaError(invalid.getMessage());
        }
    }

    private static LuaError mismatch(String context, String expected, LuaValue actual) {
        // The message gives the context, the expected shape and the Lua type name, e.g. "out must
        // be a boolean, got nil".
        return new LuaError(context + " must be " + expected + ", got " + actual.typename());
    }
}
