/*
 * Registers the operator command /synaxis luajoint, with check, run and anchors subcommands,
 * through the NeoForge event bus. check and run both pass the script name to one shared
 * LuaJointInstaller and report its LuaJointAssemblyResult as a coloured summary followed by its
 * messages; they differ only in whether run or check is called. anchors lists the level's
 * registered anchors by address and owner position, capped at a fixed number of lines. register()
 * must be called before the server registers commands, because only then does the listener receive
 * RegisterCommandsEvent.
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
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class LuaJointCommands {
    private static final LuaJointInstaller INSTALLER = new LuaJointInstaller();
    /**
     * Caps the chat listing: 30 anchors give 24 lines plus "... 6 more".
     */
    private static final int MAX_ANCHOR_LINES = 24;

    private LuaJointCommands() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(LuaJointCommands::onRegisterCommands);
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("synaxis")
            .then(Commands.literal("luajoint")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("check")
                    .then(Commands.argument("script", StringArgumentType.word())
                        .executes(context -> execute(context, false))))
                .then(Commands.literal("run")
                    .then(Commands.argument("script", StringArgumentType.word())
                        .executes(context -> execute(context, true))))
                .then(Commands.literal("anchors")
                    .executes(LuaJointCommands::listAnchors))));
    }

    private static int execute(CommandContext<CommandSourceStack> context, boolean install) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        String script = StringArgumentType.getString(context, "script");
        LuaJointAssemblyResult result = install
            ? INSTALLER.run(level, script)
            : INSTALLER.check(level, script);

        Component summary = Component.literal(result.summary())
            .withStyle(result.success() ? ChatFormatting.GREEN : ChatFormatting.RED);
        if (result.success()) {
            // The true flag also broadcasts the success summary to other operators; failures go
            // only to the sender, and message lines use false.
            source.sendSuccess(() -> summary, true);
        } else {
            source.sendFailure(summary);
        }

        for (String message : result.messages()) {
            Component line = Component.literal(message).withStyle(ChatFormatting.GRAY);
            source.sendSuccess(() -> line, false);
        }
        // The command result is 0 on failure, otherwise the larger of the installed and intent
        // counts but at least 1, so a run with 0 intents still returns 1.
        return result.success() ? Math.max(1, Math.max(result.installedCount(), result.intentCount())) : 0;
    }

    private static int listAnchors(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        BesiegeAnchorRegistry registry = BesiegeAnchorRegistries.forLevel(level);
        List<BesiegeAnchorRecord> anchors = registry.anchors();
        // The header shows the full count even when the list below is cut short.
        Component header = Component.literal("Registered Lua joint anchors: " + anchors.size())
            .withStyle(ChatFormatting.AQUA);
        source.sendSuccess(() -> header, false);

        int limit = Math.min(MAX_ANCHOR_LINES, anchors.size());
        for (int i = 0; i < limit; i++) {
            BesiegeAnchorRecord record = anchors.get(i);
            // Each line shows the anchor as an address built from its body's alias and its local
            // id, followed by the owner's position.
            String address = new BesiegeAnchorAddress(
                registry.bodyAlias(record.body()),
                record.localId()
            ).toString();
            Component line = Component.literal(address + " @ " + compact(record))
                .withStyle(ChatFormatting.GRAY);
            source.sendSuccess(() -> line, false);
        }
        if (anchors.size() > limit) {
            Component line = Component.literal("... " + (anchors.size() - limit) + " more")
                .withStyle(ChatFormatting.DARK_GRAY);
            source.sendSuccess(() -> line, false);
        }
        // Returns the total anchor count, not the number of lines shown.
        return anchors.size();
    }

    /**
     * Example: an owner at 10, 64, -3 in minecraft:overworld gives "minecraft:overworld 10,64,-3".
     */
    private static String compact(BesiegeAnchorRecord record) {
        return record.owner().dimension().location() + " "
            + record.owner().pos().getX() + ","
            + record.owner().pos().getY() + ","
            + record.owner().pos().getZ();
    }
}
