/*
 * Adds an operator-only `/synaxis luajoint` command tree. Its `check` and `run` subcommands load a
 * named Lua joint script and either only compile it or also install its constraints, and `anchors`
 * lists the anchors of the caller's level. `register()` must be called before NeoForge fires
 * `RegisterCommandsEvent`, because the dispatcher tree is only built inside that listener. Both
 * script subcommands share one static installer and differ only by the install flag, and every
 * result is echoed back to the command source as a summary line followed by its messages.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorAddress;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRecord;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRegistries;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class LuaJointCommands {
    /**
     * Shared by every check and run call; the installer's runner and compiler have no fields of
     * their own, so successive commands carry no state between them.
     */
    private static final LuaJointInstaller INSTALLER = new LuaJointInstaller();
    /**
     * Caps how many anchor entries are printed; any remaining records are folded into one trailing
     * count line.
     */
    private static final int MAX_ANCHOR_LINES = 24;

    private LuaJointCommands() {
    }

    /**
     * Only hooks the event listener; nothing is added to a dispatcher until the event fires.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(LuaJointCommands::onRegisterCommands);
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Permission level 2 is required on the `luajoint` node, so `check`, `run` and `anchors` all
     * inherit it. The script argument uses `StringArgumentType.word()`, so a script name cannot
     * contain spaces.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("synaxis")
                .then(Commands.literal("luajoint")
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.literal("check")
                        .then(Commands.argument("script", StringArgumentType.word())
                            .executes(context -> execute(context, false))
                        ))
                    .then(Commands.literal("run")
                        .then(Commands.argument("script", StringArgumentType.word())
                            .executes(context -> execute(context, true))
                        ))
                    .then(Commands.literal("anchors")
                        .executes(LuaJointCommands::listAnchors)
                    )
                )
        );
    }

    /**
     * A successful summary is sent green through `sendSuccess` with broadcast to operators
     * enabled, and a failure red through `sendFailure`. Each message then follows in gray without
     * broadcast, so Lua console output and errors reach only the caller.
     */
    private static int execute(CommandContext<CommandSourceStack> context, boolean install) {
        var source = context.getSource();
        var level = source.getLevel();
        String script = StringArgumentType.getString(context, "script");
        LuaJointAssemblyResult result = install
            ? INSTALLER.run(level, script)
            : INSTALLER.check(level, script);
        Component summary = Component.literal(result.summary()).withStyle(result.success()
            ? ChatFormatting.GREEN
            : ChatFormatting.RED);
        if (result.success()) source.sendSuccess(() -> summary, true);
        else source.sendFailure(summary);
        for (String message : result.messages()) {
            Component line = Component.literal(message).withStyle(ChatFormatting.GRAY);
            source.sendSuccess(() -> line, false);
        }
        // Failure returns 0. Success returns the larger of installed and intent counts, floored at
        // 1 so an empty script still reports success: a check of 3 intents returns 3, and a run of
        // a script with no intents returns 1.
        return result.success() ? Math.max(1, Math.max(result.installedCount(), result.intentCount())) : 0;
    }

    /**
     * Prints a header with the total count, then up to `MAX_ANCHOR_LINES` entries, each an address
     * built from the body alias and local id plus the owner location. The return value is the
     * total anchor count, not the printed count.
     */
    private static int listAnchors(CommandContext<CommandSourceStack> context) {
        var source = context.getSource();
        ServerLevel level = source.getLevel();
        BesiegeAnchorRegistry registry = BesiegeAnchorRegistries.forLevel(level);
        List<BesiegeAnchorRecord> anchors = registry.anchors();
        Component header = text("anchors.header", anchors.size()).withStyle(ChatFormatting.AQUA);
        source.sendSuccess(() -> header, false);
        int limit = Math.min(MAX_ANCHOR_LINES, anchors.size());
        for (int i = 0; i < limit; i++) {
            BesiegeAnchorRecord anchor = anchors.get(i);
            String address = new BesiegeAnchorAddress(registry.bodyAlias(anchor.body()), anchor.localId()).toString();
            Component line = text("anchors.entry", address, compact(anchor)).withStyle(ChatFormatting.GRAY);
            source.sendSuccess(() -> line, false);
        }
        // With 30 anchors, 24 entries are printed and then one line reports the 6 not shown.
        if (anchors.size() > limit) {
            Component line = text("anchors.more", anchors.size() - limit).withStyle(ChatFormatting.DARK_GRAY);
            source.sendSuccess(() -> line, false);
        }
        return anchors.size();
    }

    /**
     * Formats the owner as its dimension id followed by block x,y,z separated by commas, for
     * example `minecraft:overworld 10,64,-3`.
     */
    private static String compact(BesiegeAnchorRecord anchor) {
        return anchor.owner().dimension().location() + " "
            + anchor.owner().pos().getX() + "," + anchor.owner().pos().getY() + "," + anchor.owner().pos().getZ();
    }

    /**
     * All keys sit under `message.synaxis.lua_joint.`, and `args` become the translation's format
     * arguments.
     */
    private static MutableComponent text(String key, Object... args) {
        return Component.translatable("message.synaxis.lua_joint." + key, args);
    }
}
