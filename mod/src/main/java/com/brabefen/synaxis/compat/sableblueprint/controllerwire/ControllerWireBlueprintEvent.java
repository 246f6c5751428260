/*
 * Saves Controller Wire connections into a Sable blueprint and rebuilds them when the blueprint is
 * placed. On save, it reads every connection in the level's network manager and keeps those whose
 * source still offers the channel and whose two ends the save session can express as blueprint
 * block refs. It then serialises them as a manifest into the event's data tag. On place, it parses
 * that tag, maps each ref to its new world position and recreates the connection. It sends a
 * single client sync per placement, and only if at least one link was created.
 */
package com.brabefen.synaxis.compat.sableblueprint.controllerwire;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.compat.sableblueprint.SableBlueprintRefs;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintBlockRef;
import com.brabefen.synaxis.foundation.controllerwire.ControllerSignalSource;
import com.brabefen.synaxis.foundation.controllerwire.ControllerWireNetworkManager;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Both hooks work through ControllerWireBlueprintManifest, so the tag this class writes on save is
 * the one it reads back on place.
 */
public final class ControllerWireBlueprintEvent implements SableBlueprintEvent {
    @Override
    public ResourceLocation id() {
        // The blueprint API keys this event's data by this id, so it must stay equal to the
        // manifest's id for saved data to find its way back.
        return ControllerWireBlueprintManifest.EVENT_ID;
    }

    @Override
    public void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag data) {
        // Nothing is written when no connection qualifies, because capture returns empty for an
        // empty manifest.
        capture(session).ifPresent(manifest -> copyInto(data, manifest.toTag()));
    }

    @Override
    public void onPlaceAfterBlockEntities(BlueprintPlaceSession session, CompoundTag data) {
        // An absent, wrongly versioned or fully invalid tag yields no manifest, so placement does
        // nothing.
        ControllerWireBlueprintManifest.fromTag(data).ifPresent(manifest -> restore(session, manifest));
    }

    private static Optional<ControllerWireBlueprintManifest> capture(BlueprintSaveSession session) {
        ServerLevel level = session.level();
        List<ControllerWireBlueprintManifest.Entry> entries = new ArrayList<>();

        for (ControllerWireNetworkManager.ConnectionView connection : ControllerWireNetworkManager.get(level).connections()) {
            // A connection whose source block entity no longer offers the channel is dropped, so
            // links that are stale in the manager are not saved.
            if (!sourceHasChannel(level, connection.source(), connection.channel())) {
                continue;
            }
            Optional<SynaxisBlueprintBlockRef> sourceRef = blockRef(session, connection.source());
            Optional<SynaxisBlueprintBlockRef> sinkRef = blockRef(session, connection.sink());
            // Both ends must lie inside what the session saves; a link to a block outside the
            // blueprint cannot be placed again.
            if (sourceRef.isEmpty() || sinkRef.isEmpty()) {
                continue;
            }
            // The Entry constructor rejects null refs, a null direction or a blank channel, so a
            // bad connection is logged and skipped instead of aborting the whole save.
            try {
                entries.add(new ControllerWireBlueprintManifest.Entry(
                        sourceRef.get(),
                        sinkRef.get(),
                        connection.channel(),
                        connection.direction()
                ));
            } catch (IllegalArgumentException exception) {
                Synaxis.LOGGER.warn(
                        "Skipping invalid Sable blueprint Controller Wire connection {} -> {}",
                        connection.source(),
                        connection.sink(),
                        exception
                );
            }
        }

        ControllerWireBlueprintManifest manifest = new ControllerWireBlueprintManifest(entries);
        // The manifest constructor also drops duplicate connections.
        return manifest.isEmpty() ? Optional.empty() : Optional.of(manifest);
    }

    private static void restore(BlueprintPlaceSession session, ControllerWireBlueprintManifest manifest) {
        ServerLevel level = session.level();
        int created = 0;

        for (ControllerWireBlueprintManifest.Entry entry : manifest.connections()) {
            // mapBlock returns null for a ref it cannot place; the guard below skips such entries.
            BlockPos source = session.mapBlock(SableBlueprintRefs.toApi(entry.sourceRef()));
            BlockPos sink = session.mapBlock(SableBlueprintRefs.toApi(entry.sinkRef()));
            // The channel is checked again at the placed position, because the placed source may
            // not offer it.
            if (source == null || sink == null || !sourceHasChannel(level, source, entry.channel())) {
                continue;
            }

            ControllerWireNetworkManager.ConnectionResult result = ControllerWireNetworkManager.createConnection(
                    level,
                    source,
                    sink,
                    entry.direction(),
                    entry.channel()
            );
            // FAIL_EXISTS is expected when the link is already present and is skipped quietly; any
            // other failure is logged at debug level.
            if (result == ControllerWireNetworkManager.ConnectionResult.OK) {
                created++;
            } else if (result != ControllerWireNetworkManager.ConnectionResult.FAIL_EXISTS) {
                Synaxis.LOGGER.debug(
                        "Skipping Sable blueprint Controller Wire connection {}:{} -> {} {} ({})",
                        source,
                        entry.channel(),
                        sink,
                        entry.direction(),
                        result
                );
            }
        }

        // Clients are synced only when the network changed.
        if (created > 0) {
            SynaxisPackets.syncControllerWireInDimension(level);
        }
    }

    private static Optional<SynaxisBlueprintBlockRef> blockRef(BlueprintSaveSession session, BlockPos storagePos) {
        return session.blockRef(storagePos).map(SableBlueprintRefs::fromApi);
    }

    /**
     * Returns false when there is no block entity or it is not a ControllerSignalSource.
     */
    private static boolean sourceHasChannel(ServerLevel level, BlockPos source, String channel) {
        BlockEntity blockEntity = level.getBlockEntity(source);
        return blockEntity instanceof ControllerSignalSource signalSource
                && signalSource.controllerWireHasChannel(channel);
    }

    /**
     * Merges by key into the existing data tag instead of replacing it; each value is deep-copied
     * so the data tag does not share nodes with the manifest tag.
     */
    private static void copyInto(CompoundTag target, CompoundTag source) {
        for (String key : source.getAllKeys()) {
            Tag value = source.get(key);
            if (value != null) {
                target.put(key, value.copy());
            }
        }
    }
}
