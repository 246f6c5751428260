/*
 * Holds the session that the Lua runtime API calls work on. set installs a session, clear removes
 * it, and current raises a LuaError when none is installed.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime;

import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;

public final class LuacuitRuntimeSessionRef {
    private LuacuitRuntimeSession current;

    public LuacuitRuntimeSession current() {
        if (current == null) {
            throw new LuaError("Luacuit runtime API is not active");
        }
        return current;
    }

    public void set(LuacuitRuntimeSession session) {
        current = session;
    }

    public void clear() {
        current = null;
    }
}
