/*
 * Runs a joint script in a restricted Lua environment and returns the intents and console output
 * gathered by the session that its API writes into.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import com.brabefen.synaxis.foundation.lua.SynaxisLuaBudget;
import com.brabefen.synaxis.foundation.lua.SynaxisLuaSupport;
import com.brabefen.synaxis.foundation.lua.SynaxisLuaWatcherLib;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;

public final class LuaJointProgramRunner {

    public LuaJointProgramResult collect(String source, String chunkName) {
        SynaxisLuaBudget budget = SynaxisLuaBudget.DEFAULT;
        // The source is checked against the budget before any globals are built.
        SynaxisLuaSupport.requireSourceWithinBudget(source, budget);
        LuaJointAssemblySession session = new LuaJointAssemblySession();
        SynaxisLuaWatcherLib watcher = new SynaxisLuaWatcherLib();
        Globals globals = SynaxisLuaSupport.createRestrictedGlobals(budget, watcher);
        LuaJointApiInstaller.install(globals, session);
        // The watcher's monitor brackets the script: it starts after the API is installed and
        // stops in finally, even when the chunk or assemble throws.
        watcher.startMonitor();
        try {
            globals.load(source == null ? "" : source, chunkName == null ? "luajoint" : chunkName).call();
            // After the top-level chunk runs, a global assemble function, if defined, is called
            // with no arguments.
            LuaValue assemble = globals.get("assemble");
            if (assemble != null && !assemble.isnil()) {
                assemble.call();
            }
        } finally {
            watcher.stopMonitor();
        }
        return new LuaJointProgramResult(session.intents(), session.console());
    }
}
