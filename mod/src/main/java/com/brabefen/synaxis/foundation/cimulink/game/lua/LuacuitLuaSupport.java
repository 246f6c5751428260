/*
 * Builds the Lua global environment used for Luacuit scripts. It loads a fixed set of libraries
 * plus the custom string.format and math support, and adds the watcher library, configured from
 * the budget, when one is given. It installs the loader and compiler, then sets io, os, require,
 * load, package, debug and similar globals to nil. Finally it runs the bundled luaml prelude and
 * copies selected members into globals. It also checks a program's source size against the budget.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.lua.SynaxisLuaMathLib;
import com.brabefen.synaxis.foundation.lua.SynaxisLuaStringFormat;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LoadState;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.compiler.LuaC;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.BaseLib;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.CoroutineLib;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.PackageLib;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.StringLib;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.TableLib;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class LuacuitLuaSupport {
    private static final String LUAML_RESOURCE_PATH = "/data/synaxis/lua/luaml.lua";

    private LuacuitLuaSupport() {
    }

    /**
     * The watcher is configured before it is loaded, so it carries the budget limits when the
     * script starts.
     */
    static Globals createRestrictedGlobals(LuacuitBudget budget, LuacuitWatcherLib watcher) {
        Globals globals = new Globals();
        globals.load(new BaseLib());
        globals.load(new PackageLib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        SynaxisLuaStringFormat.install(globals);
        globals.load(new CoroutineLib());
        globals.load(new SynaxisLuaMathLib());
        if (watcher != null) {
            watcher.configure(budget);
            globals.load(watcher);
        }
        // LoadState and LuaC must be installed before installPrelude, because globals.load
        // compiles the prelude from source text.
        LoadState.install(globals);
        LuaC.install(globals);

        // Setting these names to nil only removes the script-visible globals; the Java-side
        // globals.load used for the prelude still works afterwards.
        disable(globals, "io");
        disable(globals, "os");
        disable(globals, "require");
        disable(globals, "dofile");
        disable(globals, "loadfile");
        disable(globals, "load");
        disable(globals, "luajava");
        disable(globals, "package");
        disable(globals, "debug");
        // The prelude runs after the removals, so it sees the same restricted environment as user
        // scripts.
        installPrelude(globals);
        return globals;
    }

    /**
     * The check is strictly greater-than, so a source exactly at maxSourceBytes passes.
     */
    static void requireSourceWithinBudget(LuacuitProgram program, LuacuitBudget budget) {
        if (program.sourceSizeBytes() > budget.maxSourceBytes()) {
            throw new IllegalArgumentException("Luacuit source exceeds the size limit (" + budget.maxSourceBytes() + " bytes)");
        }
    }

    private static void disable(Globals globals, String name) {
        globals.set(name, LuaValue.NIL);
    }

    private static void installPrelude(Globals globals) {
        // The value returned by the prelude chunk becomes the luaml table; a missing or unreadable
        // resource throws IllegalStateException, so no globals are returned.
        LuaValue luaml = globals.load(loadResourceUtf8(LUAML_RESOURCE_PATH), "luaml").call();
        globals.set("luaml", luaml);
        exportPreludeMember(globals, luaml, "Vector3d");
        exportPreludeMember(globals, luaml, "Quaterniond");
        exportPreludeMember(globals, luaml, "Matrix3d");
        exportPreludeMember(globals, luaml, "expectVector3d");
        exportPreludeMember(globals, luaml, "expectQuaterniond");
        exportPreludeMember(globals, luaml, "expectMatrix3d");
    }

    /**
     * A nil module or a missing member is skipped without error, so the prelude can leave out any
     * of the exported names.
     */
    private static void exportPreludeMember(Globals globals, LuaValue module, String name) {
        if (module == null || module.isnil()) {
            return;
        }
        LuaValue member = module.get(name);
        if (member == null || member.isnil()) {
            return;
        }
        globals.set(name, member);
    }

    /**
     * The path starts with a slash, so it is resolved from the classpath root, not relative to
     * this class's package.
     */
    private static String loadResourceUtf8(String resourcePath) {
        try (InputStream stream = LuacuitLuaSupport.class.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                throw new IllegalStateException("Missing Luacuit resource " + resourcePath);
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to load Luacuit resource " + resourcePath, exception);
        }
    }
}
