/*
 * Builds the Lua debug table, whose watch function records a named value into the current runtime
 * session and returns the value, or a no-op version that only returns it.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua.api;

import com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime.LuacuitRuntimeSession;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime.LuacuitRuntimeSessionRef;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.VarArgFunction;

public final class LuacuitDebugApi {
    private LuacuitDebugApi() {}

    public static LuaTable table(LuacuitRuntimeSession session) {
        // A fresh reference is filled once, so this table always reports to the given session.
        LuacuitRuntimeSessionRef sessionRef = new LuacuitRuntimeSessionRef();
        sessionRef.set(session);
        return table(sessionRef);
    }

    public static LuaTable table(LuacuitRuntimeSessionRef sessionRef) {
        LuaTable debug = new LuaTable();
        debug.set("watch", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                LuaValue value = args.arg(2);
                // The session is resolved from the reference on every call, so replacing the
                // referenced session redirects later watches.
                sessionRef.current().watch(args.checkjstring(1), value);
                // Returning the value lets a script wrap an expression, as in x = debug.watch('x',
                // f()), without changing its result.
                return value;
            }
        });
        return debug;
    }

    public static LuaTable noopTable() {
        LuaTable debug = new LuaTable();
        debug.set("watch", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return args.arg(2);
            }
        });
        return debug;
    }
}
