/*
 * Adds an operator command, /synaxis cimulink cleanup_stale, that tombstones saved Cimulink
 * endpoints whose block in the sender's level no longer provides them. register() hooks NeoForge's
 * command registration event. The handler scans the saved graph, reports the counts as a
 * translatable message, and returns the number of tombstoned endpoints as the command result.
 */
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.graph.EndpointRecord;
import com.brabefen.synaxis.foundation.cimulink.game.graph.EndpointRecordState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class CimulinkGraphCommands {
    private CimulinkGraphCommands() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(CimulinkGraphCommands::onRegisterCommands);
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission level 2 is required on the cimulink node, so it also applies to every
        // subcommand beneath it.
        dispatcher.register(Commands.literal("synaxis")
                .then(Commands.literal("cimulink")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("cleanup_stale")
                                .executes(CimulinkGraphCommands::cleanupStale))));
    }

    private static int cleanupStale(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        CleanupStats stats = cleanupLoadedStaleEndpoints(CimulinkWorldRuntimes.forLevel(level), level);

        // Argument order must match the placeholders of the translation key; AQUA marks a run that
        // removed nothing.
        MutableComponent summary = text(
                "cleanup_stale.result",
                stats.removedEndpoints(),
                stats.removedLinks(),
                stats.skippedLive(),
                stats.keptLoadedEndpoints(),
                stats.skippedUnloadedChunks(),
                stats.skippedOtherDimensions()
        ).withStyle(stats.removedEndpoints() == 0 ? ChatFormatting.AQUA : ChatFormatting.GREEN);

        // The true flag also broadcasts the result to other operators.
        source.sendSuccess(() -> summary, true);
        return stats.removedEndpoints();
    }

    // Tombstones saved endpoints in loaded chunks of this level whose block no longer provides the same endpoint.
    static CleanupStats cleanupLoadedStaleEndpoints(CimulinkLevelRuntime levelRuntime, ServerLevel level) {
        CimulinkWorldRuntime runtime = levelRuntime.runtime();
        int removedEndpoints = 0;
        int skippedLive = 0;
        int keptLoadedEndpoints = 0;
        int skippedUnloadedChunks = 0;
        int skippedOtherDimensions = 0;
        List<EndpointId> staleEndpoints = new ArrayList<>();

        // A tombstoned record is skipped without being counted. Each remaining record lands in
        // exactly one counter or in the stale list, and the checks run in order: live, other
        // dimension, unloaded chunk, then block match.
        for (EndpointRecord record : List.copyOf(runtime.savedGraph().endpointRecords())) {
            if (record.state() == EndpointRecordState.TOMBSTONED) {
                continue;
            }
            EndpointId id = record.id();
            if (runtime.endpoints().contains(id)) {
                skippedLive++;
                continue;
            }

            EndpointAddress address = record.lastKnownAddress();
            if (!level.dimension().equals(address.dimension())) {
                skippedOtherDimensions++;
                continue;
            }
            // An unloaded chunk is left alone, because its block can't be inspected here; only
            // loaded positions are ever judged stale.
            if (!level.hasChunkAt(address.pos())) {
                skippedUnloadedChunks++;
                continue;
            }
            if (loadedEndpointMatches(level, record)) {
                keptLoadedEndpoints++;
                continue;
            }
            staleEndpoints.add(id);
        }

        // Links are counted from the saved graph before tombstoning, so the count reflects the
        // links that touched stale endpoints beforehand.
        int removedLinks = runtime.savedGraph().linkRecordsTouchingAny(staleEndpoints).size();
        // The reported count is whatever tombstoneEndpoints returns, not the size of the stale
        // list.
        removedEndpoints = levelRuntime
                .tombstoneEndpoints(staleEndpoints, "Cimulink endpoint was removed by stale graph cleanup")
                .size();

        return new CleanupStats(
                removedEndpoints,
                removedLinks,
                skippedLive,
                keptLoadedEndpoints,
                skippedUnloadedChunks,
                skippedOtherDimensions
        );
    }

    /**
     * A match needs a block entity at the last known position that provides a non-null endpoint
     * with the same id. A missing block entity, a non-provider, a null endpoint or a different id
     * all mark the record stale.
     */
    private static boolean loadedEndpointMatches(ServerLevel level, EndpointRecord record) {
        if (level.getBlockEntity(record.lastKnownAddress().pos()) instanceof CimulinkEndpointProvider provider) {
            CimulinkEndpoint endpoint = provider.endpoint();
            return endpoint != null && record.id().equals(endpoint.id());
        }
        return false;
    }

    /**
     * A short key is expanded under the mod's prefix; for example, "cleanup_stale.result" becomes
     * "message.synaxis.cimulink.cleanup_stale.result".
     */
    private static MutableComponent text(String key, Object... args) {
        return Component.translatable("message.synaxis.cimulink." + key, args);
    }

    record CleanupStats(
            int removedEndpoints,
            int removedLinks,
            int skippedLive,
            int keptLoadedEndpoints,
            int skippedUnloadedChunks,
            int skippedOtherDimensions
    ) {
    }
}
