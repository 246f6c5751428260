/*
 * Builds the Lua-facing global API for a luacuit script and binds it to a runtime session. Every
 * installed function looks up the session through a shared LuacuitRuntimeSessionRef each time it
 * is called. Changing what the ref holds therefore retargets all the globals without installing
 * them again. Lua arguments are unpacked and forwarded to session methods for inputs, outputs,
 * state, bus, wireless and print. Bus and wireless calls first pass a profile check on each call,
 * and wireless option tables are parsed here into a scope and a clamped drain limit.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitControlApi;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitDebugApi;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitPhysApi;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitUnavailableApi;
import com.brabefen.synaxis.foundation.cimulink.game.wireless.WirelessScope;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.VarArgFunction;

import java.util.Locale;

public final class LuacuitRuntimeApis {

    /**
     * Holds only static helpers, so the constructor is private and never used.
     */
    private LuacuitRuntimeApis() {
    }

    /**
     * Convenience overload for a fixed session. It wraps the session in a fresh ref, so nothing
     * outside can later swap which session these globals reach.
     */
    public static void install(Globals globals, LuacuitRuntimeSession session) {
        LuacuitRuntimeSessionRef sessionRef = new LuacuitRuntimeSessionRef();
        sessionRef.set(session);
        install(globals, sessionRef);
    }

    public static void install(Globals globals, LuacuitRuntimeSessionRef sessionRef) {
        // defineInput and defineOutput get placeholder tables from LuacuitUnavailableApi during
        // execution. The member names passed mirror the input and output tables' typed accessors.
        globals.set("defineInput", LuacuitUnavailableApi.table("execution", "defineInput", "real", "bool", "vec3", "quaternion"));
        globals.set("defineOutput", LuacuitUnavailableApi.table("execution", "defineOutput", "real", "bool", "vec3", "quaternion"));
        globals.set("input", inputApi(sessionRef));
        globals.set("output", outputApi(sessionRef));
        globals.set("state", stateApi(sessionRef));
        // Lowercase and capitalized names are bound to the same table instance, so scripts may use
        // either spelling for control, debug, wireless and phys.
        LuaTable control = LuacuitControlApi.table(globals);
        globals.set("control", control);
        globals.set("Control", control);
        LuaTable debug = LuacuitDebugApi.table(sessionRef);
        globals.set("debug", debug);
        globals.set("Debug", debug);
        globals.set("bus", busApi(sessionRef));
        LuaTable wireless = wirelessApi(sessionRef);
        globals.set("wireless", wireless);
        globals.set("Wireless", wireless);
        // The phys table receives a supplier rather than a value. It reads sessionRef.current()
        // lazily, like the closures here, so it follows the ref if the session is replaced.
        LuaTable phys = LuacuitPhysApi.table(
                globals,
                () -> sessionRef.current().phys()
        );
        globals.set("phys", phys);
        globals.set("Phys", phys);
        // Overrides the global print, so script output goes to the session instead of the default
        // Lua print.
        globals.set("print", printApi(sessionRef));
    }

    private static LuaValue printApi(LuacuitRuntimeSessionRef sessionRef) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // All varargs are forwarded untouched; formatting is left to the session, and the
                // Lua call always returns nil.
                sessionRef.current().print(args);
                return LuaValue.NIL;
            }
        };
    }

    /**
     * Each reader takes the port name as argument 1 and validates it with checkjstring. get reads
     * without a type, and the named variants pass a fixed SignalType to readTypedInput.
     */
    private static LuaTable inputApi(LuacuitRuntimeSessionRef sessionRef) {
        LuaTable table = new LuaTable();
        table.set("get", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return sessionRef.current().readInput(args.checkjstring(1));
            }
        });
        table.set("real", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return sessionRef.current().readTypedInput(args.checkjstring(1), SignalType.REAL);
            }
        });
        table.set("bool", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return sessionRef.current().readTypedInput(args.checkjstring(1), SignalType.BOOLEAN);
            }
        });
        table.set("vec3", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return sessionRef.current().readTypedInput(args.checkjstring(1), SignalType.VEC3);
            }
        });
        table.set("quaternion", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return sessionRef.current().readTypedInput(args.checkjstring(1), SignalType.QUATERNION);
            }
        });
        return table;
    }

    private static LuaTable outputApi(LuacuitRuntimeSessionRef sessionRef) {
        LuaTable table = new LuaTable();
        table.set("set", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // args.arg(2) yields Lua nil when the script omits the value, so writeOutput
                // receives nil rather than failing on argument count.
                sessionRef.current().writeOutput(args.checkjstring(1), args.arg(2));
                return LuaValue.NIL;
            }
        });
        table.set("real", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                sessionRef.current().writeTypedOutput(args.checkjstring(1), SignalType.REAL, args.arg(2));
                return LuaValue.NIL;
            }
        });
        table.set("bool", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                sessionRef.current().writeTypedOutput(args.checkjstring(1), SignalType.BOOLEAN, args.arg(2));
                return LuaValue.NIL;
            }
        });
        table.set("vec3", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                sessionRef.current().writeTypedOutput(args.checkjstring(1), SignalType.VEC3, args.arg(2));
                return LuaValue.NIL;
            }
        });
        table.set("quaternion", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                sessionRef.current().writeTypedOutput(args.checkjstring(1), SignalType.QUATERNION, args.arg(2));
                return LuaValue.NIL;
            }
        });
        return table;
    }

    /**
     * get, set and clear all key state by the string in argument 1. set forwards argument 2 as is,
     * including nil.
     */
    private static LuaTable stateApi(LuacuitRuntimeSessionRef sessionRef) {
        LuaTable table = new LuaTable();
        table.set("get", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return sessionRef.current().readState(args.checkjstring(1));
            }
        });
        table.set("set", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                sessionRef.current().writeState(args.checkjstring(1), args.arg(2));
                return LuaValue.NIL;
            }
        });
        table.set("clear", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                sessionRef.current().clearState(args.checkjstring(1));
                return LuaValue.NIL;
            }
        });
        return table;
    }

    private static LuaTable busApi(LuacuitRuntimeSessionRef sessionRef) {
        LuaTable table = new LuaTable();
        table.set("read", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // requireBus is evaluated before checkjstring runs on the arguments. On a profile
                // without bus access, the unavailable error therefore wins over any argument
                // error. Argument 3 is passed through even when absent.
                return requireBus(sessionRef, "bus.read").readBus(args.checkjstring(1), args.checkjstring(2), args.arg(3));
            }
        });
        table.set("write", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                requireBus(sessionRef, "bus.write").writeBus(args.checkjstring(1), args.checkjstring(2), args.arg(3));
                return LuaValue.NIL;
            }
        });
        return table;
    }

    private static LuaTable wirelessApi(LuacuitRuntimeSessionRef sessionRef) {
        LuaTable table = new LuaTable();
        table.set("state", wirelessStateApi(sessionRef));
        table.set("command", wirelessCommandApi(sessionRef));
        return table;
    }

    private static LuaTable wirelessStateApi(LuacuitRuntimeSessionRef sessionRef) {
        LuaTable table = new LuaTable();
        table.set("write", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Lua signature is (name, value, options). Options go through scopeOption, so
                // omitting them targets CLUSTER.
                requireWireless(sessionRef, "wireless.state.write").writeWirelessState(
                        args.checkjstring(1),
                        args.arg(2),
                        scopeOption(args.arg(3))
                );
                return LuaValue.NIL;
            }
        });
        table.set("read", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Lua signature is (name, typeString, default, options). Argument 4 holds the
                // options and argument 3 is forwarded last as the default, so the options sit
                // after the default here.
                return requireWireless(sessionRef, "wireless.state.read").readWirelessState(
                        args.checkjstring(1),
                        signalType(args.checkjstring(2)),
                        scopeOption(args.arg(4)),
                        args.arg(3)
                );
            }
        });
        // bool/boolean and quaternion/quat are aliases built from the same type. Their error
        // labels match, because the label comes from the type and not from the table key.
        table.set("real", typedWirelessStateRead(sessionRef, SignalType.REAL));
        table.set("bool", typedWirelessStateRead(sessionRef, SignalType.BOOLEAN));
        table.set("boolean", typedWirelessStateRead(sessionRef, SignalType.BOOLEAN));
        table.set("vec3", typedWirelessStateRead(sessionRef, SignalType.VEC3));
        table.set("quaternion", typedWirelessStateRead(sessionRef, SignalType.QUATERNION));
        table.set("quat", typedWirelessStateRead(sessionRef, SignalType.QUATERNION));
        return table;
    }

    private static LuaValue typedWirelessStateRead(LuacuitRuntimeSessionRef sessionRef, SignalType type) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Typed readers drop the type argument, so the default moves to argument 2 and
                // options to argument 3. The label is the type kind's name lowercased with
                // Locale.ROOT, so it does not depend on the system locale.
                return requireWireless(sessionRef, "wireless.state." + type.kind().name().toLowerCase(Locale.ROOT)).readWirelessState(
                        args.checkjstring(1),
                        type,
                        scopeOption(args.arg(3)),
                        args.arg(2)
                );
            }
        };
    }

    private static LuaTable wirelessCommandApi(LuacuitRuntimeSessionRef sessionRef) {
        LuaTable table = new LuaTable();
        table.set("send", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                requireWireless(sessionRef, "wireless.command.send").sendWirelessCommand(
                        args.checkjstring(1),
                        args.arg(2),
                        scopeOption(args.arg(3))
                );
                return LuaValue.NIL;
            }
        });
        table.set("drain", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Argument 3 is one options table read twice, once for its scope field and once
                // for its limit field. Drain takes (name, typeString, options).
                return requireWireless(sessionRef, "wireless.command.drain").drainWirelessCommands(
                        args.checkjstring(1),
                        signalType(args.checkjstring(2)),
                        scopeOption(args.arg(3)),
                        limitOption(args.arg(3))
                );
            }
        });
        table.set("drain_real", typedWirelessCommandDrain(sessionRef, SignalType.REAL));
        table.set("drain_bool", typedWirelessCommandDrain(sessionRef, SignalType.BOOLEAN));
        table.set("drain_boolean", typedWirelessCommandDrain(sessionRef, SignalType.BOOLEAN));
        table.set("drain_vec3", typedWirelessCommandDrain(sessionRef, SignalType.VEC3));
        table.set("drain_quaternion", typedWirelessCommandDrain(sessionRef, SignalType.QUATERNION));
        table.set("drain_quat", typedWirelessCommandDrain(sessionRef, SignalType.QUATERNION));
        return table;
    }

    private static LuaValue typedWirelessCommandDrain(LuacuitRuntimeSessionRef sessionRef, SignalType type) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Typed drains have no type argument, so the options table is argument 2. It is
                // read once and shared by both option parsers.
                LuaValue options = args.arg(2);
                return requireWireless(sessionRef, "wireless.command.drain_" + type.kind().name().toLowerCase(Locale.ROOT)).drainWirelessCommands(
                        args.checkjstring(1),
                        type,
                        scopeOption(options),
                        limitOption(options)
                );
            }
        };
    }

    /**
     * Nil, a non-table value or a table without a scope field all fall back to CLUSTER. A scope
     * that is present must be a string and is handed to WirelessScope.parse.
     */
    private static WirelessScope scopeOption(LuaValue options) {
        if (options == null || options.isnil()) {
            return WirelessScope.CLUSTER;
        }
        if (!options.istable()) {
            return WirelessScope.CLUSTER;
        }
        LuaValue scope = options.get("scope");
        if (scope == null || scope.isnil()) {
            return WirelessScope.CLUSTER;
        }
        return WirelessScope.parse(scope.checkjstring());
    }

    /**
     * Missing or non-table options, or a missing limit, give 256. A given limit is clamped to
     * 0..256: 1000 gives 256, -5 gives 0, and 10 stays 10. A non-numeric limit raises an error
     * from checkint.
     */
    private static int limitOption(LuaValue options) {
        if (options == null || options.isnil() || !options.istable()) {
            return 256;
        }
        LuaValue limit = options.get("limit");
        if (limit == null || limit.isnil()) {
            return 256;
        }
        int value = limit.checkint();
        return Math.max(0, Math.min(value, 256));
    }

    /**
     * Null or blank names are rejected before normalizing. Normalizing trims, turns '-' into '_'
     * and lowercases, so " Vector3D " becomes "vector3d" and maps to VEC3. Unknown names throw
     * with the original text in the message.
     */
    private static SignalType signalType(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            throw new IllegalArgumentException("wireless signal type cannot be blank");
        }
        return switch (encoded.trim().replace('-', '_').toLowerCase(Locale.ROOT)) {
            case "real", "number" -> SignalType.REAL;
            case "bool", "boolean" -> SignalType.BOOLEAN;
            case "vec3", "vector", "vector3", "vector3d" -> SignalType.VEC3;
            case "quat", "quaternion", "quaterniond" -> SignalType.QUATERNION;
            default -> throw new IllegalArgumentException("Unknown wireless signal type: " + encoded);
        };
    }

    /**
     * Reads the current session and checks its apiProfile on every call, not at install time.
     * Whether the call is allowed therefore follows whichever session the ref holds. On success
     * the same session is returned for the actual bus call.
     */
    private static LuacuitRuntimeSession requireBus(LuacuitRuntimeSessionRef sessionRef, String apiName) {
        LuacuitRuntimeSession session = sessionRef.current();
        if (!session.apiProfile().busEnabled()) {
            throw new LuaError(apiName + " is unavailable during embedded execution");
        }
        return session;
    }

    /**
     * Same gate as requireBus, but checks wirelessEnabled. The apiName passed in names the exact
     * Lua entry point in the raised LuaError.
     */
    private static LuacuitRuntimeSession requireWireless(LuacuitRuntimeSessionRef sessionRef, String apiName) {
        LuacuitRuntimeSession session = sessionRef.current();
        if (!session.apiProfile().wirelessEnabled()) {
            throw new LuaError(apiName + " is unavailable during embedded execution");
        }
        return session;
    }

}
