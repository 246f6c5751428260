/*
 * Runs a program's source once in a restricted Lua environment to collect its declared ports and
 * options. The source size is checked against the budget, and definition APIs wired to a collector
 * are installed into fresh globals. The chunk then runs under a watcher monitor that starts before
 * loading and stops in finally. If the chunk leaves a global define function, that is called too,
 * and the collector's definition becomes the prepared program.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitApiInstaller;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.definition.LuacuitDefinitionCollector;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;

public final class LuacuitDefinitionCompiler {
    public LuacuitPreparedProgram compile(LuacuitProgram program) {
        return compile(program, LuacuitBudget.DEFAULT);
    }

    public LuacuitPreparedProgram compile(LuacuitProgram program, LuacuitBudget budget) {
        if (program == null) {
            throw new IllegalArgumentException("Luacuit definition compiler requires a program");
        }
        LuacuitBudget safeBudget = budget == null ? LuacuitBudget.DEFAULT : budget;
        LuacuitLuaSupport.requireSourceWithinBudget(program, safeBudget);
        // The collector caps the number of declared bus reads at the budget's maxDeclaredBusReads.
        LuacuitDefinitionCollector collector = new LuacuitDefinitionCollector(safeBudget.maxDeclaredBusReads());
        LuacuitWatcherLib watcher = new LuacuitWatcherLib();
        Globals globals = LuacuitLuaSupport.createRestrictedGlobals(safeBudget, watcher);
        LuacuitApiInstaller.installDefinitionApis(globals, collector);
        // The monitor starts before parsing, so both the chunk and define run under it, and the
        // finally block stops it even when either throws.
        watcher.startMonitor();
        try {
            LuaValue chunk;
            try {
                chunk = globals.load(program.source(), "luacuit_define");
            } catch (LuaError syntaxError) {
                // Only parsing runs here, so any failure is a syntax error. LuaJ's messages do not
                // say "syntax", so callers learn the kind from the compilation exception.
                throw new LuacuitCompilationException(new LuacuitDiagnostic(
                        LuacuitDiagnosticKind.SYNTAX_ERROR,
                        syntaxError.getMessage()
                ));
            }
            // Top-level code runs before define, so declarations made at the top level and inside
            // define both reach the collector.
            chunk.call();

            // define is optional; a program that declares everything at the top level still
            // compiles.
            LuaValue define = globals.get("define");
            if (!define.isnil()) {
                define.call();
            }
        } finally {
            watcher.stopMonitor();
        }

        // Reached only when nothing threw; errors from running the chunk or define propagate to
        // the caller unchanged.
        return new LuacuitPreparedProgram(program, collector.definition());
    }
}
