/*
 * Carries Cimulink endpoint links through a Sable blueprint save and place. On save, capture walks
 * the level's saved graph and keeps each non-tombstoned endpoint whose last known address the
 * session can turn into a block ref. It then keeps the links whose two ends were both kept, and
 * the resulting manifest tag is merged into the event data. On place, each saved endpoint is
 * mapped to its placed block position, and the id of the endpoint provider found there is
 * recorded. Links are then reconnected between those new ids, so placement depends on block
 * entities already existing.
 */
package com.brabefen.synaxis.compat.sableblueprint.cimulink;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.compat.sableblueprint.SableBlueprintRefs;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintBlockRef;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointPortRef;
import com.brabefen.synaxis.foundation.cimulink.game.graph.EndpointRecord;
import com.brabefen.synaxis.foundation.cimulink.game.graph.EndpointRecordState;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkRecord;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkState;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class CimulinkBlueprintEvent implements SableBlueprintEvent {
    @Override
    public ResourceLocation id() {
        return CimulinkBlueprintManifest.EVENT_ID;
    }

    @Override
    public void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag data) {
        // When capture finds nothing, the data tag is left untouched; otherwise copyInto merges
        // the manifest keys into the existing tag instead of replacing it.
        capture(session).ifPresent(manifest -> copyInto(data, manifest.toTag()));
    }

    @Override
    public void onPlaceAfterBlockEntities(BlueprintPlaceSession session, CompoundTag data) {
        // fromTag yields nothing for a missing tag, a wrong version or no usable endpoints, and in
        // that case placement does no Cimulink work.
        CimulinkBlueprintManifest.fromTag(data)
                .ifPresent(manifest -> restore(session, manifest));
    }

    private static java.util.Optional<CimulinkBlueprintManifest> capture(BlueprintSaveSession session) {
        ServerLevel level = session.level();
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(level);
        // Keyed by endpoint id so the link filter below can test membership directly, and linked
        // so entries keep the graph's iteration order.
        Map<EndpointId, CimulinkBlueprintManifest.EndpointEntry> endpoints = new LinkedHashMap<>();

        for (EndpointRecord record : levelRuntime.runtime().savedGraph().endpoints().values()) {
            if (record.state() == EndpointRecordState.TOMBSTONED) {
                continue;
            }
            // Endpoints with no address, an address in another dimension, or a position the
            // session has no ref for are left out.
            blockRef(session, record.lastKnownAddress())
                    .ifPresent(ref -> endpoints.put(record.id(), new CimulinkBlueprintManifest.EndpointEntry(record.id(), ref)));
        }

        // No kept endpoints means no link can qualify, so the link scan is skipped.
        if (endpoints.isEmpty()) {
            return java.util.Optional.empty();
        }

        List<CimulinkBlueprintManifest.LinkEntry> links = new ArrayList<>();
        for (LinkRecord link : levelRuntime.runtime().savedGraph().linkRecords()) {
            if (link.state() == LinkState.TOMBSTONED) {
                continue;
            }
            // Links with an end outside the kept endpoints are dropped, so the manifest never
            // refers to blocks the blueprint lacks.
            if (!endpoints.containsKey(link.from().endpointId()) || !endpoints.containsKey(link.to().endpointId())) {
                continue;
            }
            // LinkEntry rejects null ids and blank ports; such a link is logged and skipped
            // instead of failing the whole save.
            try {
                links.add(new CimulinkBlueprintManifest.LinkEntry(
                        link.from().endpointId(),
                        link.from().port(),
                        link.to().endpointId(),
                        link.to().port()
                ));
            } catch (IllegalArgumentException exception) {
                Synaxis.LOGGER.warn(
                        "Skipping invalid Sable blueprint Cimulink link {} -> {}",
                        link.from(),
                        link.to(),
                        exception
                );
            }
        }

        // The manifest constructor also deduplicates, and isEmpty looks only at endpoints.
        CimulinkBlueprintManifest manifest = new CimulinkBlueprintManifest(List.copyOf(endpoints.values()), links);
        return manifest.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(manifest);
    }

    private static void restore(BlueprintPlaceSession session, CimulinkBlueprintManifest manifest) {
        ServerLevel level = session.level();
        // Maps each saved endpoint id to the id of the endpoint found at that endpoint's placed
        // position.
        Map<EndpointId, EndpointId> oldToNew = new LinkedHashMap<>();

        for (CimulinkBlueprintManifest.EndpointEntry endpoint : manifest.endpoints()) {
            BlockPos placedPos = session.mapBlock(SableBlueprintRefs.toApi(endpoint.ref()));
            // A null result means the session placed nothing for this ref, so the endpoint stays
            // unmapped.
            if (placedPos == null) {
                continue;
            }
            // Only block entities that are CimulinkEndpointProvider instances give a new id; any
            // link touching an unmapped endpoint is skipped below.
            endpointAt(level, placedPos).ifPresent(newId -> oldToNew.put(endpoint.oldEndpointId(), newId));
        }

        if (oldToNew.isEmpty()) {
            return;
        }

        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(level);
        int connected = 0;
        for (CimulinkBlueprintManifest.LinkEntry link : manifest.links()) {
            EndpointId fromId = oldToNew.get(link.fromEndpointId());
            EndpointId toId = oldToNew.get(link.toEndpointId());
            if (fromId == null || toId == null) {
                continue;
            }

            EndpointPortRef from = EndpointPortRef.of(fromId, link.fromPort());
            EndpointPortRef to = EndpointPortRef.of(toId, link.toPort());
            // Skips a pair the graph already holds as a live link, so placing never adds a second
            // identical link.
            if (hasExistingLink(levelRuntime, from, to)) {
                continue;
            }

            // A rejected connection is logged and the loop goes on with the remaining links.
            try {
                levelRuntime.connect(from, to);
                connected++;
            } catch (IllegalArgumentException exception) {
                Synaxis.LOGGER.warn("Skipping invalid Sable blueprint Cimulink link {} -> {}", from, to, exception);
            }
        }

        // Pending networks are flushed once, and only after at least one link was actually added.
        if (connected > 0) {
            levelRuntime.flushPendingNetworks();
        }
    }

    private static java.util.Optional<SynaxisBlueprintBlockRef> blockRef(
            BlueprintSaveSession session,
            EndpointAddress address
    ) {
        // Addresses in another dimension cannot lie in this session's region, so they get no ref.
        if (address == null || !session.level().dimension().equals(address.dimension())) {
            return java.util.Optional.empty();
        }
        java.util.Optional<BlueprintBlockRef> ref = session.blockRef(address.pos());
        return ref.map(SableBlueprintRefs::fromApi);
    }

    private static java.util.Optional<EndpointId> endpointAt(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof CimulinkEndpointProvider provider) {
            return java.util.Optional.of(provider.endpoint().id());
        }
        return java.util.Optional.empty();
    }

    private static boolean hasExistingLink(
            CimulinkLevelRuntime levelRuntime,
            EndpointPortRef from,
            EndpointPortRef to
    ) {
        // Linear scan over every link record; tombstoned records never count, and both port refs
        // must match exactly.
        for (LinkRecord link : levelRuntime.runtime().savedGraph().linkRecords()) {
            if (link.state() != LinkState.TOMBSTONED && link.from().equals(from) && link.to().equals(to)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each value is copied so the target tag does not share tag objects with the source; a key
     * already present in the target is overwritten.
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
