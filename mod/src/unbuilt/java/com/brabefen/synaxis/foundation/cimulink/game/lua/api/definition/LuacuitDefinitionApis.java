/*
 * Sets up the Lua globals for the definition pass, in which a script only declares its ports.
 * defineInput and defineOutput record each port into the shared collector in call order. input,
 * output, state and bus are replaced with functions that raise an error naming the definition
 * pass, phys reads an empty snapshot, and print discards its arguments. Once the script has run,
 * the collector holds every port it declared.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua.api.definition;

import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitPhysSnapshot;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitPhysApi;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitUnavailableApi;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.VarArgFunction;

public final class LuacuitDefinitionApis {
    private LuacuitDefinitionApis() {}

    /**
     * Each globals.set replaces whatever the name already held, including any print installed
     * earlier.
     */
    public static void install(Globals globals, LuacuitDefinitionCollector collector) {
        globals.set("defineInput", defineInputApi(collector));
        globals.set("defineOutput", defineOutputApi(collector));
        globals.set("input", LuacuitUnavailableApi.table("definition", "input", "get", "real", "bool", "vec3", "quaternion"));
        globals.set("output", LuacuitUnavailableApi.table("definition", "output", "set", "real", "bool", "vec3", "quaternion"));
        globals.set("state", LuacuitUnavailableApi.table("definition", "state", "get", "set", "clear"));
        globals.set("bus", LuacuitUnavailableApi.table("definition", "bus", "read", "write"));
        // One table is bound under both phys and Phys, so either spelling works. Backed by EMPTY,
        // the getters return what the empty snapshot holds, or nil where it holds null.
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
                // A missing or explicit nil second argument means no default: the port gets 0.0
                // and defaultDeclared is false. So defineInput.real("speed") and
                // defineInput.real("speed", 0) both store 0.0 but differ in the flag.
                boolean defaultDeclared = !args.isnil(2);
                // The name is checked before the collector is called, so a bad name or a
                // non-numeric default raises a Lua error and records nothing.
                collector.addRealInput(args.checkjstring(1), defaultDeclared ? args.checkdouble(2) : 0.0, defaultDeclared);
                return LuaValue.NIL;
            }
        });
        table.set("bool", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                boolean defaultDeclared = !args.isnil(2);
                // The && short-circuits, so checkboolean runs only when a default was given. A
                // non-boolean default such as 1 raises a Lua error, and a missing one records
                // false.
                collector.addBoolInput(args.checkjstring(1), defaultDeclared && args.checkboolean(2), defaultDeclared);
                return LuaValue.NIL;
            }
        });
        table.set("vec3", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Any single non-nil component counts as a declared default, and missing
                // components become 0.0. For example, vec3("v", nil, 5) records (0, 5, 0) with
                // defaultDeclared true.
                boolean defaultDeclared = !args.isnil(2) || !args.isnil(3) || !args.isnil(4);
                collector.addVec3Input(
                        args.checkjstring(1),
                        args.isnil(2) ? 0.0 : args.checkdouble(2),
                        args.isnil(3) ? 0.0 : args.checkdouble(3),
                        args.isnil(4) ? 0.0 : args.checkdouble(4),
                        defaultDeclared
                );
                return LuaValue.NIL;
            }
        });
        table.set("quaternion", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // w defaults to 1.0 rather than 0.0. So quaternion("q") records the identity (0,
                // 0, 0, 1), and quaternion("q", 0.5) records (0.5, 0, 0, 1) with defaultDeclared
                // true.
                boolean defaultDeclared = !args.isnil(2) || !args.isnil(3) || !args.isnil(4) || !args.isnil(5);
                collector.addQuaternionInput(
                        args.checkjstring(1),
                        args.isnil(2) ? 0.0 : args.checkdouble(2),
                        args.isnil(3) ? 0.0 : args.checkdouble(3),
                        args.isnil(4) ? 0.0 : args.checkdouble(4),
                        args.isnil(5) ? 1.0 : args.checkdouble(5),
                        defaultDeclared
                );
                return LuaValue.NIL;
            }
        });
        return table;
    }

    /**
     * Output declarations carry only a name and a type; any arguments after the name are ignored.
     */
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
