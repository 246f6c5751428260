package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.lua.SynaxisLuaScriptLoader;

import java.io.IOException;

/**
 * Loads a Luacuit script by name for a player's load command. The file reading, name checks and
 * BOM removal are SynaxisLuaScriptLoader's: scripts come from the shared lualinks folder under the
 * game directory, whoever loads them.
 */
public final class LuacuitScriptLoader {
    private LuacuitScriptLoader() {
    }

    /**
     * The loader name (empty when no player is known) does not change where the script is looked
     * up. A blank or path-like script name throws IllegalArgumentException, a missing file
     * FileNotFoundException.
     */
    public static String loadCode(String loaderPlayerName, String scriptName) throws IOException {
        return SynaxisLuaScriptLoader.loadCode(scriptName);
    }
}
