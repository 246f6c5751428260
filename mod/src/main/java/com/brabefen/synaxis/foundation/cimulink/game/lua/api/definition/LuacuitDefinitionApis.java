/*
 * Installs the Lua globals a script sees while its definition is being collected. defineInput,
 * defineOutput, execution and bus.subscribe/bus.reads record declarations into a shared
 * LuacuitDefinitionCollector. input, output, state and bus.read/bus.write are placeholder tables
 * built by LuacuitUnavailableApi for the "definition" phase. debug and print are no-ops, and phys
 * is backed by the EMPTY snapshot. The collector is read afterwards to build the script's
 * definition and schema.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua.api.definition;

import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitExecutionMode;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitPhysSnapshot;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitTrustLevel;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitControlApi;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitDebugApi;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitPhysApi;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitUnavailableApi;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.VarArgFunction;

public final class LuacuitDefinitionApis {

    private LuacuitDefinitionApis() {
    }

    /**
     * control, debug and phys are each registered under a lowercase and a capitalised name that
     * share one table instance.
     */
    public static void install(Globals globals, LuacuitDefinitionCollector collector) {
        globals.set("defineInput", defineInputApi(collector));
        globals.set("defineOutput", defineOutputApi(collector));
        globals.set("input", LuacuitUnavailableApi.table(
                "definition", "input", "get", "real", "bool", "vec3", "quaternion"));
        globals.set("output", LuacuitUnavailableApi.table(
                "definition", "output", "set", "real", "bool", "vec3", "quaternion"));
        globals.set("state", LuacuitUnavailableApi.table(
                "definition", "state", "get", "set", "clear"));
        globals.set("execution", executionApi(collector));
        LuaTable control = LuacuitControlApi.table(globals);
        globals.set("control", control);
        globals.set("Control", control);
        LuaTable debug = LuacuitDebugApi.noopTable();
        globals.set("debug", debug);
        globals.set("Debug", debug);
        globals.set("bus", busApi(collector));
        // No live body is attached during definition, so phys getters report the EMPTY snapshot.
        LuaTable phys = LuacuitPhysApi.table(globals, LuacuitPhysSnapshot.EMPTY);
        globals.set("phys", phys);
        globals.set("Phys", phys);
        globals.set("print", LuacuitUnavailableApi.noopPrint());
    }

    private static LuaTable defineInputApi(LuacuitDefinitionCollector collector) {
        LuaTable table = new LuaTable();
        table.set("real", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // A default counts as declared only when a second argument is present. For
                // example, real("speed") records 0.0 with the flag false, and real("speed", 2)
                // records 2.0 with the flag true. A non-number default raises a Lua error from
                // checkdouble.
                boolean defaultDeclared = !args.isnil(2);
                collector.addRealInput(args.checkjstring(1), defaultDeclared ? args.checkdouble(2) : 0.0, defaultDeclared);
                return LuaValue.NIL;
            }
        });
        table.set("bool", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                boolean defaultDeclared = !args.isnil(2);
                // The && short-circuits, so checkboolean is not called when the default is nil,
                // and false is recorded with the flag false.
                collector.addBoolInput(args.checkjstring(1), defaultDeclared && args.checkboolean(2), defaultDeclared);
                return LuaValue.NIL;
            }
        });
        table.set("vec3", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Any one non-nil component marks the default as declared. Missing components
                // become 0.0, so vec3("v", nil, 5) records (0, 5, 0) with the flag true.
                boolean defaultDeclared = !args.isnil(2) || !args.isnil(3) || !args.isnil(4);
                collector.addVec3Input(args.checkjstring(1),
                        args.isnil(2) ? 0.0 : args.checkdouble(2),
                        args.isnil(3) ? 0.0 : args.checkdouble(3),
                        args.isnil(4) ? 0.0 : args.checkdouble(4),
                        defaultDeclared);
                return LuaValue.NIL;
            }
        });
        table.set("quaternion", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Missing x, y, z default to 0.0 and a missing w defaults to 1.0, so
                // quaternion("q") records (0, 0, 0, 1) with the flag false.
                boolean defaultDeclared = !args.isnil(2) || !args.isnil(3) || !args.isnil(4) || !args.isnil(5);
                collector.addQuaternionInput(args.checkjstring(1),
                        args.isnil(2) ? 0.0 : args.checkdouble(2),
                        args.isnil(3) ? 0.0 : args.checkdouble(3),
                        args.isnil(4) ? 0.0 : args.checkdouble(4),
                        args.isnil(5) ? 1.0 : args.checkdouble(5),
                        defaultDeclared);
                return LuaValue.NIL;
            }
        });
        return table;
    }

    private static LuaTable executionApi(LuacuitDefinitionCollector collector) {
        LuaTable table = new LuaTable();
        table.set("mode", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // The mode string is converted by LuacuitExecutionMode.parse before it reaches the
                // collector.
                collector.requestExecutionMode(LuacuitExecutionMode.parse(args.checkjstring(1)));
                return LuaValue.NIL;
            }
        });
        table.set("trusted", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                LuaValue value = args.arg(1);
                // A boolean maps true to TRUSTED_LIGHT and false to WATCHED. Any other value must
                // be a string and is parsed by LuacuitTrustLevel.parse.
                LuacuitTrustLevel trustLevel = value.isboolean()
                        ? (value.checkboolean() ? LuacuitTrustLevel.TRUSTED_LIGHT : LuacuitTrustLevel.WATCHED)
                        : LuacuitTrustLevel.parse(value.checkjstring());
                collector.requestTrustLevel(trustLevel);
                return LuaValue.NIL;
            }
        });
        // trust is the same function object as trusted, so both names behave identically.
        table.set("trust", table.get("trusted"));
        return table;
    }

    private static LuaTable busApi(LuacuitDefinitionCollector collector) {
        // Starts from the placeholder table so read and write stay unavailable, then adds the two
        // declaration entry points on top of it.
        LuaTable table = LuacuitUnavailableApi.table("definition", "bus", "read", "write");
        VarArgFunction subscribe = new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Both the device name and the port name are required strings. Duplicate and
                // over-budget handling happens in the collector.
                collector.addBusReadSubscription(args.checkjstring(1), args.checkjstring(2));
                return LuaValue.NIL;
            }
        };
        table.set("subscribe", subscribe);
        table.set("reads", subscribe);
        return table;
    }

    private static LuaTable defineOutputApi(LuacuitDefinitionCollector collector) {
        LuaTable table = new LuaTable();
        table.set("real", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                collector.addRealOutput(args.checkjstring(1));
                return LuaValue.NIL;
            }
        });
        table.set("bool", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                collector.addBoolOutput(args.checkjstring(1));
                return LuaValue.NIL;
            }
        });
        table.set("vec3", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                collector.addVec3Output(args.checkjstring(1));
                return LuaValue.NIL;
            }
        });
        table.set("quaternion", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                collector.addQuaternionOutput(args.checkjstring(1));
                return LuaValue.NIL;
            }
        });
        return table;
    }
}
