/*
 * Builds the sandboxed Lua globals: base, package, table, string, coroutine and the custom math
 * library, plus the watcher, a compiler and the luaml prelude. File, OS, loading and debug entry
 * points are then removed. Callers also check source size against a budget here before running
 * code.
 */
package com.brabefen.synaxis.foundation.lua;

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
  private static final String LUAML_RESOURCE_PATH = "/data/synaxis/lua/luaml.lua";

  private SynaxisLuaSupport() {
  }

  public static Globals createRestrictedGlobals(SynaxisLuaBudget budget, SynaxisLuaWatcherLib watcher) {
    SynaxisLuaBudget safeBudget = budget == null ? SynaxisLuaBudget.DEFAULT : budget;
    SynaxisLuaWatcherLib safeWatcher = watcher == null ? new SynaxisLuaWatcherLib() : watcher;
    Globals globals = new Globals();
    globals.load(new BaseLib());
    globals.load(new PackageLib());
    globals.load(new TableLib());
    globals.load(new StringLib());
    globals.load(new CoroutineLib());
    globals.load(new SynaxisLuaMathLib());
    // The watcher is configured before it is loaded; loading it as the debug library is what
    // routes VM instructions to its onInstruction hook.
    safeWatcher.configure(safeBudget);
    globals.load(safeWatcher);
    LoadState.install(globals);
    // These let Java code compile source through Globals.load; installPrelude relies on that even
    // after the Lua-level load global is cleared.
    LuaC.install(globals);
    disable(globals, "io");
    disable(globals, "os");
    disable(globals, "require");
    disable(globals, "dofile");
    disable(globals, "loadfile");
    disable(globals, "load");
    disable(globals, "luajava");
    disable(globals, "package");
    // This only clears the global name; the watcher stays installed as the debug library.
    disable(globals, "debug");

    // The prelude runs after the removals, so it sees the same restricted globals as user scripts.
    installPrelude(globals);
    return globals;
  }


  public static void requireSourceWithinBudget(String source, SynaxisLuaBudget budget) {
    SynaxisLuaBudget safeBudget = budget == null ? SynaxisLuaBudget.DEFAULT : budget;
    // Counts UTF-8 bytes, not characters, so "é" counts as 2. A null source counts as 0, and a
    // size equal to the limit passes.
    int sourceBytes = source == null ? 0 : source.getBytes(StandardCharsets.UTF_8).length;
    if (sourceBytes > safeBudget.maxSourceBytes()) {
      throw new IllegalArgumentException(
        "Lua source exceeds the size limit (" + safeBudget.maxSourceBytes() + " bytes)"
      );
    }
  }

  private static void disable(Globals globals, String name) {
    globals.set(name, LuaValue.NIL);
  }

  private static void installPrelude(Globals globals) {
    LuaValue luaml = globals.load(loadResourceUtf8(LUAML_RESOURCE_PATH), "luaml").call();
    globals.set("luaml", luaml);
    exportPreludeMember(globals, luaml, "Vector3d");
    exportPreludeMember(globals, luaml, "Quaterniond");
    exportPreludeMember(globals, luaml, "Matrix3d");
    exportPreludeMember(globals, luaml, "expectVector3d");
    exportPreludeMember(globals, luaml, "expectQuaterniond");
    exportPreludeMember(globals, luaml, "expectMatrix3d");
  }

  private static void exportPreludeMember(Globals globals, LuaValue module, String name) {
    // Absent or nil members are skipped, so a name the prelude does not define is simply not
    // exported.
    if (module == null || module.isnil()) {
      return;
    }
    LuaValue member = module.get(name);
    if (member == null || member.isnil()) {
      return;
    }
    globals.set(name, member);
  }

  private static String loadResourceUtf8(String resourcePath) {
    // A missing resource or a read failure becomes IllegalStateException, which aborts building
    // the globals.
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
