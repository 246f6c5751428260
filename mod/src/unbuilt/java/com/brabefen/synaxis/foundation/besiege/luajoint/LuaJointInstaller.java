/*
 * Loads a named Lua script, runs it to collect joint intents, and compiles each one against the
 * level's anchor registry. In run mode it then installs them as physics constraints. check and run
 * share one path and differ only in whether the install loop runs. Script console lines are
 * forwarded as "lua: " messages. Any failure while loading, running or compiling ends in an
 * unsuccessful result that carries the exception text.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorConstraintRecord;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRegistries;
import com.brabefen.synaxis.foundation.lua.SynaxisLuaScriptLoader;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintHandle;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKind;
import com.brabefen.synaxis.foundation.physics.constraint.MotorizedGenericConstraintHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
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

    private LuaJointAssemblyResult execute(ServerLevel level, String scriptName, boolean install) {
        ArrayList<String> messages = new ArrayList<>();
        int installed = 0;
        try {
            String source = SynaxisLuaScriptLoader.loadCode(scriptName);
            LuaJointProgramResult program = runner.collect(source, scriptName);
            List<LuaJointIntent> intents = program.intents();
            program.console().forEach(line -> messages.add("lua: " + line));
            ArrayList<LuaJointCompiledIntent> compiled = new ArrayList<>(intents.size());
            // Keys are compared with equals, and names are sanitized, so "Arm A" and "arm_a" on
            // the same owner both map to the path luajoint/arm_a and collide.
            Set<Object> keys = new HashSet<>();
            boolean duplicate = false;
            // Every intent is compiled before anything is installed, so a bad anchor or a
            // duplicate key stops the run with no constraint replaced.
            for (LuaJointIntent intent : intents) {
                LuaJointCompiledIntent compiledIntent = compiler.compile(level, intent);
                if (!keys.add(compiledIntent.key())) {
                    messages.add("Duplicate constraint key for '" + intent.name() + "'");
                    duplicate = true;
                } else {
                    compiled.add(compiledIntent);
                }
            }
            // A duplicate reports failure with zero installed, even though the other intents
            // compiled.
            if (duplicate) {
                return new LuaJointAssemblyResult(false, scriptName, intents.size(), 0, messages);
            }
            if (!install) {
                messages.add("Compiled " + compiled.size() + " constraint intent(s).");
                return new LuaJointAssemblyResult(true, scriptName, intents.size(), 0, messages);
            }
            // Each constraint is replaced and then recorded in the anchor registry. An exception
            // partway leaves the earlier ones in place, and the result reports how many were installed.
            for (LuaJointCompiledIntent compiledIntent : compiled) {
                Optional<ConstraintHandle> handle = SynaxisPhysics.constraints().replace(level, compiledIntent.key(), compiledIntent.spec());
                // Contacts are switched on only when replace returned a handle and that handle is
                // motorized generic; other handles stay as they are.
                if (compiledIntent.intent().contactsEnabled()) {
                    handle.ifPresent(LuaJointInstaller::enableContacts);
                }
                // The registry record links the key to the owner, the owners of both frame
                // anchors, the kind read back from the spec, and the script's joint name.
                BesiegeAnchorRegistries.forLevel(level).upsertConstraint(BesiegeAnchorConstraintRecord.of(
                        compiledIntent.key(),
                        compiledIntent.ownerAnchor().owner(),
                        compiledIntent.anchorA().owner(),
                        compiledIntent.anchorB().owner(),
                        ConstraintKind.fromSpec(compiledIntent.spec()),
                        compiledIntent.intent().name()
                ));
                installed++;
            }
            messages.add("Installed " + installed + " constraint intent(s).");
            return new LuaJointAssemblyResult(true, scriptName, intents.size(), installed, messages);
        } catch (RuntimeException | IOException exception) {
            // An exception without a message falls back to its class's simple name. The intent
            // count is reported as 0 here, while installed keeps the count the loop reached.
            messages.add(exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage());
            return new LuaJointAssemblyResult(false, scriptName, 0, installed, messages);
        }
    }

    private static void enableContacts(ConstraintHandle handle) {
        if (handle instanceof MotorizedGenericConstraintHandle generic) {
            generic.setContactsEnabled(true);
        }
    }
}
