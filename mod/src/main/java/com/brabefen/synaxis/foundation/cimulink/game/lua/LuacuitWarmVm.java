/*
 * Holds a Lua VM kept alive between runs: the prepared program it was built for, its globals, an
 * optional watcher and the runtime session reference. Callers check matches before reusing it,
 * then fetch the loop function from its globals. The constructor rejects a null program, null
 * globals or a null session reference, while a null watcher marks a VM built without instruction
 * monitoring.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime.LuacuitRuntimeSessionRef;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;

final class LuacuitWarmVm {
    private final LuacuitPreparedProgram preparedProgram;
    private final Globals globals;
    private final LuacuitWatcherLib watcher;
    private final LuacuitRuntimeSessionRef sessionRef;

    LuacuitWarmVm(LuacuitPreparedProgram preparedProgram, Globals globals, LuacuitWatcherLib watcher, LuacuitRuntimeSessionRef sessionRef) {
        if (preparedProgram == null) {
            throw new IllegalArgumentException("Luacuit warm VM requires a prepared program");
        }
        if (globals == null) {
            throw new IllegalArgumentException("Luacuit warm VM requires globals");
        }
        if (sessionRef == null) {
            throw new IllegalArgumentException("Luacuit warm VM requires a runtime session reference");
        }
        this.preparedProgram = preparedProgram;
        this.globals = globals;
        this.watcher = watcher;
        this.sessionRef = sessionRef;
    }

    /**
     * Compares by identity, so an equal but distinct prepared program does not match.
     */
    boolean matches(LuacuitPreparedProgram candidate) {
        return preparedProgram == candidate;
    }

    boolean matches(LuacuitPreparedProgram candidate, LuacuitEffectiveExecutionPolicy policy) {
        LuacuitEffectiveExecutionPolicy safePolicy = policy == null
                ? LuacuitEffectiveExecutionPolicy.DEFAULT_ASYNC_WAIT
                : policy;
        // A VM without a watcher matches only a policy that uses none, and a VM with one matches
        // only a policy that does; a null policy counts as DEFAULT_ASYNC_WAIT.
        return matches(candidate) && (watcher != null) == safePolicy.usesWatcher();
    }

    Globals globals() {
        return globals;
    }

    LuacuitWatcherLib watcher() {
        return watcher;
    }

    LuacuitRuntimeSessionRef sessionRef() {
        return sessionRef;
    }

    /**
     * Reads the global at call time, so it reflects whatever the script last assigned to loop.
     */
    LuaValue loop() {
        return globals.get("loop");
    }
}
