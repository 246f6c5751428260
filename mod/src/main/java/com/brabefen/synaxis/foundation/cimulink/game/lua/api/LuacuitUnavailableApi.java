package com.brabefen.synaxis.foundation.cimulink.game.lua.api;

import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.VarArgFunction;

public final class LuacuitUnavailableApi {
    private LuacuitUnavailableApi() {}

    public static LuaValue function(String phase, String apiName) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                throw new LuaError(apiName + " is unavailable during the " + phase + " pass");
            }
        };
    }

    /**
     * Each listed name gets its own failing function whose message carries the dotted path. For
     * example, table("definition", "bus", "read") makes bus.read raise "bus.read is unavailable
     * during the definition pass".
     */
    public static LuaTable table(String phase, String apiName, String... functions) {
        LuaTable table = new LuaTable();
        for (String function : functions) {
            table.set(function, function(phase, apiName + "." + function));
        }
        return table;
    }

    public static LuaValue noopPrint() {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return LuaValue.NIL;
            }
        };
    }
}
