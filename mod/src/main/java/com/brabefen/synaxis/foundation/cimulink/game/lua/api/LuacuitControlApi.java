/*
 * Builds the Lua control table, whose lowpass and pid constructors return stateful filter and PID
 * objects backed by the core component configs and memories. Each constructor reads its options
 * table once into a config, creates a fresh memory, and the returned object's update, reset and
 * state functions all close over that pair, so every Lua object keeps its own state. Missing
 * options tables, alternate key names and non-finite numbers fall back to defaults, while values
 * of the wrong type raise Lua errors. update accepts both colon and dot call syntax.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua.api;

import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LowPassFilterConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LowPassFilterMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidAntiWindupMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidControllerConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidControllerMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidDerivativeMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidStepResult;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.VarArgFunction;

import java.util.Locale;

public final class LuacuitControlApi {
    /**
     * One twentieth of a second, used when update is called without a dt.
     */
    private static final double DEFAULT_DT = 1.0 / 20.0;

    private LuacuitControlApi() {}

    public static LuaTable table(Globals globals) {
        LuaTable control = new LuaTable();
        control.set("lowpass", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return lowPass(args.arg(1));
            }
        });
        // lowPass is an alias for the same function object as lowpass.
        control.set("lowPass", control.get("lowpass"));
        control.set("pid", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return pid(args.arg(1));
            }
        });
        return control;
    }

    private static LuaTable lowPass(LuaValue options) {
        // Defaults are tau 0.25 and initial value 0; initialValue is accepted as an alternate key.
        LowPassFilterConfig config = new LowPassFilterConfig(
                field(options, 0.25, "tau"),
                field(options, 0.0, "initial", "initialValue")
        );
        LowPassFilterMemory memory = new LowPassFilterMemory(config.initialValue());
        LuaTable object = new LuaTable();
        object.set("update", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // With o:update(5), the object is argument 1, so the value is read from argument 2
                // and dt falls back to DEFAULT_DT.
                double value = doubleArg(args, object, 1, 0.0);
                double dt = doubleArg(args, object, 2, DEFAULT_DT);
                return LuaValue.valueOf(memory.step(config, value, false, dt));
            }
        });
        object.set("reset", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Returns the filter value as read right after the reset.
                memory.reset(config);
                return LuaValue.valueOf(memory.value());
            }
        });
        object.set("state", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // A new table is built on each call, so editing it in Lua does not affect the
                // filter.
                LuaTable state = new LuaTable();
                state.set("value", LuaValue.valueOf(memory.value()));
                return state;
            }
        });
        return object;
    }

    private static LuaTable pid(LuaValue options) {
        // With no options, this gives gain 1 with no integral or derivative terms, output and
        // integral limits of -1 and 1, measurement derivative mode and clamp anti-windup.
        PidControllerConfig config = new PidControllerConfig(
                field(options, 1.0, "kp"),
                field(options, 0.0, "ki"),
                field(options, 0.0, "kd"),
                field(options, -1.0, "outputMin", "min"),
                field(options, 1.0, "outputMax", "max"),
                field(options, -1.0, "integralMin"),
                field(options, 1.0, "integralMax"),
                field(options, 0.0, "deadband"),
                derivativeMode(fieldString(options, "measurement", "derivative", "derivativeMode")),
                antiWindupMode(fieldString(options, "clamp", "antiWindup")),
                field(options, 0.0, "derivativeTau", "derivativeFilterTau"),
                field(options, 0.0, "rateLimit", "outputRateLimit"),
                field(options, 0.0, "initialIntegral")
        );
        PidControllerMemory memory = new PidControllerMemory(config.initialIntegral());
        LuaTable object = new LuaTable();
        object.set("update", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Setpoint, measurement and dt are read in that order, each shifted by one under
                // colon syntax; missing or non-finite values fall back to 0, 0 and DEFAULT_DT.
                double setpoint = doubleArg(args, object, 1, 0.0);
                double measurement = doubleArg(args, object, 2, 0.0);
                double dt = doubleArg(args, object, 3, DEFAULT_DT);
                // Only the output reaches Lua; the rest of the step result is dropped.
                PidStepResult result = memory.step(config, setpoint, measurement, true, false, dt);
                return LuaValue.valueOf(result.output());
            }
        });
        object.set("reset", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Unlike the low-pass reset, this returns nil.
                memory.resetTo(config);
                return LuaValue.NIL;
            }
        });
        object.set("state", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                LuaTable state = new LuaTable();
                state.set("integral", LuaValue.valueOf(memory.integral()));
                state.set("derivative", LuaValue.valueOf(memory.derivative()));
                state.set("output", LuaValue.valueOf(memory.output()));
                state.set("previousError", LuaValue.valueOf(memory.previousError()));
                state.set("previousMeasurement", LuaValue.valueOf(memory.previousMeasurement()));
                state.set("initialized", LuaValue.valueOf(memory.initialized()));
                return state;
            }
        });
        return object;
    }

    private static double field(LuaValue options, double fallback, String... names) {
        LuaValue value = fieldValue(options, names);
        // A value that is not a number raises a Lua error through checkdouble, while NaN or
        // infinity becomes the fallback.
        return value.isnil() ? fallback : finite(value.checkdouble(), fallback);
    }

    private static String fieldString(LuaValue options, String fallback, String... names) {
        LuaValue value = fieldValue(options, names);
        // Conversion goes through checkjstring, so values of an incompatible type raise a Lua
        // error.
        return value.isnil() ? fallback : value.checkjstring();
    }

    private static LuaValue fieldValue(LuaValue options, String... names) {
        // A missing or non-table options argument makes every field use its default.
        if (options == null || !options.istable()) return LuaValue.NIL;
        // Names are tried in order and the first non-nil one wins, so when both outputMin and min
        // are set, outputMin is used.
        for (String name : names) {
            LuaValue value = options.get(name);
            if (!value.isnil()) return value;
        }
        return LuaValue.NIL;
    }

    private static double doubleArg(Varargs args, LuaTable self, int index, double fallback) {
        // If the first argument is the object itself, as in obj:update(x), every index shifts by
        // one; obj.update(x) reads x at index 1.
        int actualIndex = args.arg(1) == self ? index + 1 : index;
        return args.isnil(actualIndex) ? fallback : finite(args.checkdouble(actualIndex), fallback);
    }

    private static double finite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static PidDerivativeMode derivativeMode(String value) {
        String normalized = normalize(value);
        // Only 'error' selects ERROR; anything else, unknown text included, selects MEASUREMENT.
        return "error".equals(normalized) ? PidDerivativeMode.ERROR : PidDerivativeMode.MEASUREMENT;
    }

    private static PidAntiWindupMode antiWindupMode(String value) {
        String normalized = normalize(value);
        // Unrecognised modes and the default 'clamp' all map to CLAMP.
        return switch (normalized) {
            case "none" -> PidAntiWindupMode.NONE;
            case "conditional" -> PidAntiWindupMode.CONDITIONAL;
            default -> PidAntiWindupMode.CLAMP;
        };
    }

    private static String normalize(String value) {
        // Hyphens become underscores and case is folded, so ' Error' matches 'error'.
        return value == null ? "" : value.trim().replace("-", "_").toLowerCase(Locale.ROOT);
    }
}
