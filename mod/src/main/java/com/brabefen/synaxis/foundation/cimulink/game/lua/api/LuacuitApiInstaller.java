/*
 * Single entry point that installs either the definition-phase or the runtime Lua APIs into a
 * globals table by delegating to the definition or runtime API classes.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua.api;

import com.brabefen.synaxis.foundation.cimulink.game.lua.api.definition.LuacuitDefinitionApis;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.definition.LuacuitDefinitionCollector;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime.LuacuitRuntimeApis;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime.LuacuitRuntimeSession;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime.LuacuitRuntimeSessionRef;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;

public final class LuacuitApiInstaller {
    private LuacuitApiInstaller() {}

    public static void installDefinitionApis(Globals globals, LuacuitDefinitionCollector collector) {
        LuacuitDefinitionApis.install(globals, collector);
    }

    /**
     * Takes one fixed session, while the overload below takes a reference object through which the
     * current session is reached.
     */
    public static void installRuntimeApis(Globals globals, LuacuitRuntimeSession session) {
        LuacuitRuntimeApis.install(globals, session);
    }

    public static void installRuntimeApis(Globals globals, LuacuitRuntimeSessionRef sessionRef) {
        LuacuitRuntimeApis.install(globals, sessionRef);
    }
}
