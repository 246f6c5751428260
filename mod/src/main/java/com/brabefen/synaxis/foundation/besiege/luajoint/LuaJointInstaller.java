/*
 * Turns a named Lua script into physics constraints. The script is loaded and run to collect joint
 * intents, and each intent is compiled against the level's anchors. For `run`, every compiled
 * constraint is then placed in the physics constraint store and mirrored as a record in the
 * level's anchor registry. `check` and `run` share one path and differ only in whether that
 * install step happens. Runtime and I/O failures come back as a `LuaJointAssemblyResult` carrying
 * console output and status messages instead of propagating.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorConstraintRecord;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRegistries;
import com.brabefen.synaxis.foundation.lua.SynaxisLuaScriptLoader;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintConfiguration;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

public final class LuaJointInstaller {
    private final LuaJointProgramRunner runner = new LuaJointProgramRunner();
    private final LuaJointIntentCompiler compiler = new LuaJointIntentCompiler();

    public LuaJointAssemblyResult check(ServerLevel level, String scriptName) {
        return execute(level, scriptName, false);
    }

    public LuaJointAssemblyResult run(ServerLevel level, String scriptName) {
        return execute(level, scriptName, true);
    }

    /**
     * Every intent is compiled before physics is touched, so a compile error or a duplicate key
     * aborts with nothing installed. A failure during the install loop leaves the earlier
     * constraints in place, and the result reports how many were installed.
     */
    private LuaJointAssemblyResult execute(ServerLevel level, String scriptName, boolean install) {
        // Lua console lines go in first, prefixed `lua: `, then duplicate, summary or error lines
        // in the order they occur.
        ArrayList<String> messages = new ArrayList<>();
        // Declared outside the `try` so the catch branch can report how many constraints went in
        // before a failure.
        int installed = 0;
        try {
            String source = SynaxisLuaScriptLoader.loadCode(scriptName);
            LuaJointProgramResult program = runner.collect(source, scriptName);
            List<com.brabefen.synaxis.foundation.besiege.luajoint.LuaJointIntent> intents = program.intents();
            program.console().forEach(line -> messages.add("lua: " + line));
            ArrayList<LuaJointCompiledIntent> compiled = new ArrayList<>(intents.size());
            Set<com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey> keys = new HashSet<>();
            boolean duplicates = false;
            // The loop continues past a duplicate so every collision is listed in one pass. Keys
            // come from the owner and the sanitized name, so intents named `Arm` and `arm` on one
            // owner produce the same id path.
            for (com.brabefen.synaxis.foundation.besiege.luajoint.LuaJointIntent intent : intents) {
                LuaJointCompiledIntent compiledIntent = compiler.compile(level, intent);
                if (!keys.add(compiledIntent.key())) {
                    messages.add("Duplicate constraint key for '" + intent.name() + "'");
                    duplicates = true;
                    continue;
                }
                compiled.add(compiledIntent);
            }
            // The failure result still reports the full intent count, with 0 installed.
            if (duplicates) {
                return new LuaJointAssemblyResult(false, scriptName, intents.size(), 0, messages);
            }
            // Ending here after full compilation means `check` catches unknown anchors, degenerate
            // frames and duplicate keys without changing physics.
            if (!install) {
                messages.add("Compiled " + compiled.size() + " constraint intent(s).");
                return new LuaJointAssemblyResult(true, scriptName, intents.size(), 0, messages);
            }
            for (LuaJointCompiledIntent compiledIntent : compiled) {
                // Only an intent with `contactsEnabled` builds its own configuration; every other
                // intent shares `ConstraintConfiguration.EMPTY`.
                var configuration = compiledIntent.intent().contactsEnabled()
                    ? ConstraintConfiguration.builder().contactsEnabled(true).build()
                    : ConstraintConfiguration.EMPTY;
                // Physics is updated before the registry record, so if the upsert throws, this
                // constraint is already in physics but is not counted in `installed`.
                SynaxisPhysics.constraints()
                    .replace(
                        compiledIntent.key(),
                        compiledIntent.spec(),
                        configuration
                    );
                BesiegeAnchorRegistries.forLevel(level).upsertConstraint(
                    BesiegeAnchorConstraintRecord.of(
                        compiledIntent.key(),
                        compiledIntent.ownerAnchor().owner(),
                        compiledIntent.anchorA().owner(),
                        compiledIntent.anchorB().owner(),
                        ConstraintKind.fromSpec(compiledIntent.spec()),
                        compiledIntent.intent().name()
                    )
                );
                installed++;
            }
            messages.add("Installed " + installed + " constraint intent(s).");
            return new LuaJointAssemblyResult(true, scriptName, intents.size(), installed, messages);
        } catch (RuntimeException | IOException exception) {
            // A null exception message falls back to the class simple name, for example
            // `NullPointerException`. The intent count is reported as 0 here even when intents had
            // been collected.
            messages.add(exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage());
            return new LuaJointAssemblyResult(false, scriptName, 0, installed, messages);
        }
    }
}
