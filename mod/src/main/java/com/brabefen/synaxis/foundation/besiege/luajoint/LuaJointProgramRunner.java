/*
 * Runs a joint script in a restricted Lua environment and gathers what it declares. The source is
 * first checked against the default budget, then the joint API is bound to a fresh session. The
 * chunk runs while a watcher is active, and an optional global `assemble` function is called
 * afterwards. Intents and console lines are read from the session only after both calls finish.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitBudget;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitWatcherLib;
import com.brabefen.synaxis.foundation.lua.SynaxisLuaSupport;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;

public final class LuaJointProgramRunner {
    public LuaJointProgramResult collect(String source, String chunkName) {
        LuacuitBudget budget = LuacuitBudget.DEFAULT;
        SynaxisLuaSupport.requireSourceWithinBudget(source, budget);
        LuaJointAssemblySession session = new LuaJointAssemblySession();
        LuacuitWatcherLib watcher = new LuacuitWatcherLib();
        Globals globals = SynaxisLuaSupport.createRestrictedGlobals(budget, watcher);
        LuaJointApiInstaller.install(globals, session);
        // The monitor is stopped in `finally` even when the chunk or `assemble` throws, so the
        // exception still reaches the installer.
        watcher.startMonitor();
        try {
            // A null source runs as empty code, and a null chunk name defaults to `luajoint`.
            globals.load(source == null ? "" : source, chunkName == null ? "luajoint" : chunkName).call();
            LuaValue assemble = globals.get("assemble");
            // `assemble` is optional; a script may instead declare its joints while its top-level
            // chunk runs.
            if (assemble != null && !assemble.isnil()) {
                assemble.call();
            }
        } finally {
            watcher.stopMonitor();
        }
        return new LuaJointProgramResult(session.intents(), session.console());
    }
}
