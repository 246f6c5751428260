/*
 * Registers an operator command tree under "synaxis physics constraints" that inspects, and can
 * prune, constraint records held by the Sable constraint backend. "pending" prints the backend's
 * counters, while "audit_stale" and "prune_stale" check records against a set of valid sub-level
 * UUIDs. That set merges live, non-removed server sub-levels with every sub-level that can be
 * decoded from the saved region files, so a body that only exists on disk still counts as valid.
 * Each handler first resolves the backend through access, which reports an error and returns null
 * when a different backend is active.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.region.SubLevelRegionFile;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelStorage;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class SableConstraintDiagnosticsCommands {
    private SableConstraintDiagnosticsCommands() {
    }

    /**
     * Only adds a listener, so the commands reach the dispatcher when NeoForge fires
     * RegisterCommandsEvent; call it once during mod setup.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(SableConstraintDiagnosticsCommands::onRegisterCommands);
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(
        CommandDispatcher<CommandSourceStack> dispatcher
    ) {
        // The permission check sits on the "constraints" node, so level 2 gates all three
        // subcommands; audit_stale and prune_stale share one handler that differs only by the
        // prune flag.
        dispatcher.register(
            Commands.literal("synaxis")
                .then(Commands.literal("physics")
                    .then(Commands.literal("constraints")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("pending")
                            .executes(SableConstraintDiagnosticsCommands::pending))
                        .then(Commands.literal("audit_stale")
                            .executes(context -> auditStale(context, false)))
                        .then(Commands.literal("prune_stale")
                            .executes(context -> auditStale(context, true)))))
        );
    }

    /**
     * Returns the pending record count as the command result, and does not broadcast the message
     * to other operators.
     */
    private static int pending(
        CommandContext<CommandSourceStack> context
    ) {
        CommandSourceStack source = context.getSource();
        SableConstraintAccess access = access(source);
        if (access == null) {
            return 0;
        }
        SableConstraintAccess.PendingDiagnostics diagnostics = access.pendingDiagnostics(source.getLevel());
        source.sendSuccess(
            () -> Component.literal(String.format(
                "Synaxis constraints: total=%d active=%d pending=%d broken=%d clusters=%d graphPending=%d directPending=%d indexedBodies=%d queued=%d version=%d",
                diagnostics.totalRecords(),
                diagnostics.activeRecords(),
                diagnostics.pendingRecords(),
                diagnostics.brokenRecords(),
                diagnostics.pendingClusters(),
                diagnostics.graphPendingKeys(),
                diagnostics.directPendingKeys(),
                diagnostics.indexedBodies(),
                diagnostics.queuedPendingKeys(),
                diagnostics.recordVersion()
            )).withStyle(ChatFormatting.AQUA),
            false
        );
        return diagnostics.pendingRecords();
    }

    /**
     * Returns the number of pruned records when pruning, otherwise the number of stale records
     * found.
     */
    private static int auditStale(
        CommandContext<CommandSourceStack> context,
        boolean prune
    ) {
        CommandSourceStack source = context.getSource();
        SableConstraintAccess access = access(source);
        if (access == null) {
            return 0;
        }
        ServerLevel level = source.getLevel();
        // The snapshot is gathered before the backend is called, so the audit compares against
        // bodies both loaded and saved at this moment.
        ValidBodySnapshot snapshot = collectValidBodySnapshot(level);
        if (!snapshot.containerAvailable()) {
            source.sendFailure(Component.literal("Sable sub-level container is not available for this level."));
            return 0;
        }
        // A saved sub-level that fails to load leaves its UUID out of the valid set, so its
        // records would look stale; pruning is refused rather than deleting them, while a
        // read-only audit still runs.
        if (prune && snapshot.failedLoads() > 0) {
            source.sendFailure(Component.literal("Some saved sub-levels could not be loaded; prune_stale was not run."));
            return 0;
        }

        SableConstraintAccess.StaleAuditResult result = access.auditStaleRecords(level, snapshot.ids(), prune);
        // Aqua means nothing is stale, green means stale records were found while pruning, and
        // yellow means stale records were only reported.
        ChatFormatting style = result.staleRecords() == 0
            ? ChatFormatting.AQUA
            : (prune ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
        source.sendSuccess(
            () -> Component.literal(String.format(
                "Synaxis stale constraint audit: validBodies=%d live=%d stored=%d regions=%d holdingChunks=%d failedLoads=%d checked=%d stale=%d active=%d pending=%d broken=%d pruned=%d",
                snapshot.ids().size(),
                snapshot.liveBodies(),
                snapshot.storedBodies(),
                snapshot.regionFiles(),
                snapshot.holdingChunks(),
                snapshot.failedLoads(),
                result.checkedRecords(),
                result.staleRecords(),
                result.staleActiveRecords(),
                result.stalePendingRecords(),
                result.staleBrokenRecords(),
                result.prunedRecords()
            )).withStyle(style),
            true
        );
        // Each sample key from the result goes on its own gray, indented line below the summary,
        // without broadcast.
        for (String sample : result.sampleKeys()) {
            source.sendSuccess(() -> Component.literal("  " + sample).withStyle(ChatFormatting.GRAY), false);
        }
        return prune ? result.prunedRecords() : result.staleRecords();
    }

    private static SableConstraintAccess access(
        CommandSourceStack source
    ) {
        // Pattern matching both checks the backend type and binds it, so any other constraints
        // implementation yields null.
        if (SynaxisPhysics.constraints() instanceof SableConstraintAccess access) {
            return access;
        }
        source.sendFailure(Component.literal("Synaxis is not using the Sable constraint backend."));
        return null;
    }

    /**
     * Returns containerAvailable false with all counts zero when the level has no Sable container;
     * every other path returns true.
     */
    private static ValidBodySnapshot collectValidBodySnapshot(
        ServerLevel level
    ) {
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        int liveBodies = 0;
        int storedBodies = 0;
        int regionFiles = 0;
        int holdingChunks = 0;
        int failedLoads = 0;

        ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(level);
        if (container == null) {
            return new ValidBodySnapshot(false, ids, liveBodies, storedBodies, regionFiles, holdingChunks, failedLoads);
        }
        // ids.add returning false skips duplicate UUIDs, so liveBodies counts each live body once.
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel instanceof ServerSubLevel serverSubLevel
                && !serverSubLevel.isRemoved()
                && ids.add(serverSubLevel.getUniqueId())) {
                liveBodies++;
            }
        }

        SubLevelStorage storage = container.getHoldingChunkMap().getStorage();
        // listFiles gives null when the folder is missing or cannot be read; the snapshot then
        // holds only live bodies.
        File[] files = storage.getFolder().toFile().listFiles((ignored, name) -> name.endsWith(".slvlr"));
        if (files == null) {
            return new ValidBodySnapshot(true, ids, liveBodies, storedBodies, regionFiles, holdingChunks, failedLoads);
        }
        for (File file : files) {
            RegionCoords coords = parseRegionCoords(file.getName());
            if (coords == null) {
                continue;
            }
            regionFiles++;
            // Region coordinates are in region units, so each region file is scanned chunk by
            // chunk; if SIDE_LENGTH is 32, region (-1, 2) with local (5, 0) gives chunk (-27, 64).
            for (int localX = 0; localX < SubLevelRegionFile.SIDE_LENGTH; localX++) {
                for (int localZ = 0; localZ < SubLevelRegionFile.SIDE_LENGTH; localZ++) {
                    ChunkPos chunkPos = new ChunkPos(
                        coords.x() * SubLevelRegionFile.SIDE_LENGTH + localX,
                        coords.z() * SubLevelRegionFile.SIDE_LENGTH + localZ
                    );
                    // A null result means no holding chunk is stored at that position; it is
                    // skipped and not counted as a failure.
                    SubLevelHoldingChunk holdingChunk = storage.attemptLoadHoldingChunk(chunkPos);
                    if (holdingChunk == null) {
                        continue;
                    }
                    holdingChunks++;
                    for (SavedSubLevelPointer pointer : holdingChunk.getSubLevelPointers()) {
                        SubLevelData data = storage.attemptLoadSubLevel(chunkPos, pointer);
                        // Undecodable data counts toward failedLoads, which is what blocks
                        // prune_stale.
                        if (data == null) {
                            failedLoads++;
                            continue;
                        }
                        // A UUID that is already live is not counted again, so storedBodies counts
                        // only bodies found solely on disk.
                        if (ids.add(data.uuid())) {
                            storedBodies++;
                        }
                    }
                }
            }
        }
        return new ValidBodySnapshot(true, ids, liveBodies, storedBodies, regionFiles, holdingChunks, failedLoads);
    }

    /**
     * Expects "<prefix>.<x>.<z>.slvlr", for example "r.-1.2.slvlr" splits into ["r", "-1", "2"]
     * and gives (-1, 2); the prefix is not checked, and any other shape or a non-integer part
     * returns null so the file is skipped.
     */
    private static RegionCoords parseRegionCoords(
        String fileName
    ) {
        if (!fileName.endsWith(".slvlr")) {
            return null;
        }
        String withoutExtension = fileName.substring(0, fileName.length() - ".slvlr".length());
        String[] parts = withoutExtension.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new RegionCoords(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * ids is the LinkedHashSet built by collectValidBodySnapshot, so it keeps the order live
     * bodies first, then stored ones.
     */
    private record ValidBodySnapshot(
        boolean containerAvailable,
        Set<UUID> ids,
        int liveBodies,
        int storedBodies,
        int regionFiles,
        int holdingChunks,
        int failedLoads
    ) {
    }

    /**
     * Region-file coordinates, not chunk coordinates.
     */
    private record RegionCoords(
        int x,
        int z
    ) {
    }
}
