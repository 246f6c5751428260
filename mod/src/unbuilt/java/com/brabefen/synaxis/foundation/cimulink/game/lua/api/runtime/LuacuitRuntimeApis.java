/*
 * Builds the Lua-facing API for one runtime session by binding global tables and functions whose
 * bodies only unpack Lua arguments and hand them to the session. Every function closes over the
 * same session, so input reads, output writes, state changes, bus writes and printed lines made by
 * the script collect in that session. Script code can only reach these names after install has run
 * against its globals.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitPhysApi;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitUnavailableApi;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.VarArgFunction;

public final class LuacuitRuntimeApis {
    private LuacuitRuntimeApis() {}

    public static void install(Globals globals, LuacuitRuntimeSession session) {
        // At run time the declaration helpers are replaced by tables built by
        // LuacuitUnavailableApi for the execution context, listing the four typed variants, so
        // scripts reach those tables instead of a declaration function.
        globals.set("defineInput", LuacuitUnavailableApi.table("execution", "defineInput", "real", "bool", "vec3", "quaternion"));
        globals.set("defineOutput", LuacuitUnavailableApi.table("execution", "defineOutput", "real", "bool", "vec3", "quaternion"));
        globals.set("input", inputApi(session));
        globals.set("output", outputApi(session));
        globals.set("state", stateApi(session));
        globals.set("bus", busApi(session));
        // One table is bound to both phys and Phys, so anything a script stores through one name
        // is visible through the other.
        LuaTable phys = LuacuitPhysApi.table(globals, session.phys());
        globals.set("phys", phys);
        globals.set("Phys", phys);
        // Replacing print sends script output into the session's bounded console buffer.
        globals.set("print", printApi(session));
    }

    /**
     * The call returns NIL, so print yields no value; a full console buffer makes it throw the
     * session's budget error.
     */
    private static LuaValue printApi(LuacuitRuntimeSession session) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                session.print(args);
                return LuaValue.NIL;
            }
        };
    }

    /**
     * get returns an input in the type its port declares, while the typed variants first reject a
     * port of another type with a LuaError; checkjstring(1) raises a Lua argument error when the
     * name cannot be read as a string.
     */
    private static LuaTable inputApi(LuacuitRuntimeSession session) {
        LuaTable table = new LuaTable();
        table.set("get", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return session.readInput(args.checkjstring(1));
            }
        });
        table.set("real", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return session.readTypedInput(args.checkjstring(1), SignalType.REAL);
            }
        });
        table.set("bool", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return session.readTypedInput(args.checkjstring(1), SignalType.BOOLEAN);
            }
        });
        table.set("vec3", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return session.readTypedInput(args.checkjstring(1), SignalType.VEC3);
            }
        });
        table.set("quaternion", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return session.readTypedInput(args.checkjstring(1), SignalType.QUATERNION);
            }
        });
        return table;
    }

    /**
     * set converts the value to the output port's declared type, while the typed variants first
     * check the port against the variant called; both count against the output-write budget, and a
     * missing second argument arrives as NIL for the codec to judge.
     */
    private static LuaTable outputApi(LuacuitRuntimeSession session) {
        LuaTable table = new LuaTable();
        table.set("set", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                session.writeOutput(args.checkjstring(1), args.arg(2));
                return LuaValue.NIL;
            }
        });
        table.set("real", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                session.writeTypedOutput(args.checkjstring(1), SignalType.REAL, args.arg(2));
                return LuaValue.NIL;
            }
        });
        table.set("bool", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                session.writeTypedOutput(args.checkjstring(1), SignalType.BOOLEAN, args.arg(2));
                return LuaValue.NIL;
            }
        });
        table.set("vec3", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                session.writeTypedOutput(args.checkjstring(1), SignalType.VEC3, args.arg(2));
                return LuaValue.NIL;
            }
        });
        table.set("quaternion", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                session.writeTypedOutput(args.checkjstring(1), SignalType.QUATERNION, args.arg(2));
                return LuaValue.NIL;
            }
        });
        return table;
    }

    /**
     * Calling set with nil removes the key just as clear does.
     */
    private static LuaTable stateApi(LuacuitRuntimeSession session) {
        LuaTable table = new LuaTable();
        table.set("get", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return session.readState(args.checkjstring(1));
            }
        });
        table.set("set", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                session.writeState(args.checkjstring(1), args.arg(2));
                return LuaValue.NIL;
            }
        });
        table.set("clear", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                session.clearState(args.checkjstring(1));
                return LuaValue.NIL;
            }
        });
        return table;
    }

    /**
     * read takes a device name, a port name and an optional fallback; write only queues a value,
     * so a read later in the same run still sees the bus snapshot.
     */
    private static LuaTable busApi(LuacuitRuntimeSession session) {
        LuaTable table = new LuaTable();
        table.set("read", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return session.readBus(args.checkjstring(1), args.checkjstring(2), args.arg(3));
            }
        });
        table.set("write", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                session.writeBus(args.checkjstring(1), args.checkjstring(2), args.arg(3));
                return LuaValue.NIL;
            }
        });
        return table;
    }
}
