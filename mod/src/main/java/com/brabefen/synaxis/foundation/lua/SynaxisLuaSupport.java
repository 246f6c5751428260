/*
 * Builds a sandboxed LuaJ environment for scripts. It loads a fixed set of standard and project
 * libraries and a budget-configured watcher, installs the chunk loader and compiler, then clears
 * the globals that reach files, the OS, modules or Java. Finally it runs a bundled Lua prelude and
 * copies selected prelude members to the top level. A separate check rejects source text whose
 * UTF-8 size exceeds the budget, so callers can test scripts before compiling them.
 */
package com.brabefen.synaxis.foundation.lua;

import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitBudget;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitWatcherLib;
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

public final class SynaxisLuaSupport {

    /**
     * Absolute classpath path. The leading slash makes getResourceAsStream resolve it from the
     * classpath root rather than relative to this class's package.
     */
    private static final String LUAML_RESOURCE_PATH = "/data/synaxis/lua/luaml.lua";

    private SynaxisLuaSupport() {
    }

    public static Globals createRestrictedGlobals(LuacuitBudget budget, LuacuitWatcherLib watcher) {
        // A null budget falls back to LuacuitBudget.DEFAULT and a null watcher to a fresh
        // instance, so callers may pass either as null.
        LuacuitBudget safeBudget = budget == null ? LuacuitBudget.DEFAULT : budget;
        LuacuitWatcherLib safeWatcher = watcher == null ? new LuacuitWatcherLib() : watcher;

        Globals globals = new Globals();
        globals.load(new BaseLib());
        globals.load(new PackageLib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        // Called after StringLib is loaded, so the string library already exists in globals when
        // this runs.
        SynaxisLuaStringFormat.install(globals);
        globals.load(new CoroutineLib());
        globals.load(new SynaxisLuaMathLib());

        // The watcher is configured with the budget before it is loaded into the globals.
        safeWatcher.configure(safeBudget);
        globals.load(safeWatcher);

        // LoadState and LuaC let globals.load compile source text, which installPrelude depends on
        // below.
        LoadState.install(globals);
        LuaC.install(globals);

        // Leave base primitives available, but remove everything that can escape the sandbox.
        disable(globals, "io");
        // These removals must come after the library loads, because loading BaseLib and PackageLib
        // is what defines names such as dofile, load, require and package. Setting a name to NIL
        // deletes the key from the globals table.
        disable(globals, "os");
        disable(globals, "require");
        disable(globals, "dofile");
        disable(globals, "loadfile");
        disable(globals, "load");
        disable(globals, "luajava");
        disable(globals, "package");
        disable(globals, "debug");

        // The prelude still loads after the Lua "load" global is removed, because it goes through
        // the Java Globals.load method, not the script-visible function.
        installPrelude(globals);
        return globals;
    }

    /**
     * Size is measured in UTF-8 bytes, not characters, so "é" counts as 2. A null source counts as
     * 0 bytes and always passes, and a source exactly at maxSourceBytes is accepted.
     */
    public static void requireSourceWithinBudget(String source, LuacuitBudget budget) {
        LuacuitBudget safeBudget = budget == null ? LuacuitBudget.DEFAULT : budget;
        int sourceBytes = source == null ? 0 : source.getBytes(StandardCharsets.UTF_8).length;
        if (sourceBytes > safeBudget.maxSourceBytes()) {
            throw new IllegalArgumentException("Lua source exceeds the size limit (" + safeBudget.maxSourceBytes() + " bytes)");
        }
    }

    private static void disable(Globals globals, String name) {
        globals.set(name, LuaValue.NIL);
    }

    private static void installPrelude(Globals globals) {
        // Compiles and runs the prelude chunk once and keeps its return value as the global
        // "luaml". If the chunk returns nothing, call() yields NIL and every export below is
        // skipped.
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
     * Copies one module member to a top-level global. A nil module or missing member is skipped
     * silently rather than raising an error.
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
     * Reads the whole resource as UTF-8. A missing resource or a read failure becomes an
     * IllegalStateException, so createRestrictedGlobals fails rather than returning globals
     * without a prelude.
     */
    private static String loadResourceUtf8(String resourcePath) {
        try (InputStream stream = SynaxisLuaSupport.class.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                throw new IllegalStateException("Missing Lua resource " + resourcePath);
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to load Lua resource " + resourcePath, exception);
        }
    }
}
