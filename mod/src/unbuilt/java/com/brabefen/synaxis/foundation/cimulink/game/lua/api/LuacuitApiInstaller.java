/*
 * Gives one entry point for putting either the definition-pass globals or the runtime-pass globals
 * into a Lua environment, forwarding each call unchanged to the matching installer along with its
 * collector or session.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua.api;

import com.brabefen.synaxis.foundation.cimulink.game.lua.api.definition.LuacuitDefinitionApis;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.definition.LuacuitDefinitionCollector;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime.LuacuitRuntimeApis;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime.LuacuitRuntimeSession;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;

public final class LuacuitApiInstaller {
    private LuacuitApiInstaller() {}

    public static void installDefinitionApis(Globals globals, LuacuitDefinitionCollector collector) {
        LuacuitDefinitionApis.install(globals, collector);
    }

    public static void installRuntimeApis(Globals globals, LuacuitRuntimeSession session) {
        LuacuitRuntimeApis.install(globals, session);
    }
}
