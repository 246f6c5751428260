/*
 * Keeps the Cimulink graph as per-level saved data. get fetches or creates the instance from the
 * level's data storage, load rebuilds it from NBT through CimulinkGraphNbt, and save writes the
 * held graph back the same way. replaceFrom copies another graph in with the same normalization
 * that a save and reload would apply, then marks the data dirty so storage persists it.
 */
package com.brabefen.synaxis.foundation.cimulink.game.graph;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class CimulinkGraphSavedData extends SavedData {
    public static final String DATA_NAME = "synaxis_cimulink_graph";

    /**
     * computeIfAbsent uses the no-argument constructor when nothing is stored under DATA_NAME, and
     * load when a stored tag exists.
     */
    private static final SavedData.Factory<CimulinkGraphSavedData> FACTORY =
            new SavedData.Factory<>(
                    CimulinkGraphSavedData::new,
                    CimulinkGraphSavedData::load
            );

    private final SavedCimulinkGraph graph = new SavedCimulinkGraph();

    public static CimulinkGraphSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * Returns empty instead of touching storage when the level or its chunk source is null.
     */
    public static Optional<CimulinkGraphSavedData> getIfReady(ServerLevel level) {
        if (level == null || level.getChunkSource() == null) {
            return Optional.empty();
        }
        return Optional.of(get(level));
    }

    private static CimulinkGraphSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        CimulinkGraphSavedData data = new CimulinkGraphSavedData();
        data.graph.replaceAll(
                CimulinkGraphNbt.readEndpoints(tag),
                CimulinkGraphNbt.readLinks(tag)
        );
        return data;
    }

    /**
     * Returns a copy, so callers cannot alter the held lists.
     */
    public List<EndpointRecord> endpoints() {
        return List.copyOf(graph.endpointRecords());
    }

    public List<LinkRecord> links() {
        return List.copyOf(graph.linkRecords());
    }

    /**
     * Drops tombstoned records and resets endpoints to UNLOADED and links to PENDING_BOTH with no
     * diagnostic. A null snapshot passes two empty lists. Without setDirty the change would not be
     * written out.
     */
    public void replaceFrom(SavedCimulinkGraph snapshot) {
        graph.replaceAll(
                snapshot == null
                        ? List.of()
                        : snapshot.endpointRecords().stream()
                                .filter(record -> record.state() != EndpointRecordState.TOMBSTONED)
                                .map(record -> new EndpointRecord(
                                        record.id(),
                                        record.lastKnownAddress(),
                                        EndpointRecordState.UNLOADED,
                                        record.lastKnownSchema(),
                                        record.pasteSessionId()
                                ))
                                .toList(),
                snapshot == null
                        ? List.of()
                        : snapshot.linkRecords().stream()
                                .filter(record -> record.state() != LinkState.TOMBSTONED)
                                .map(record -> LinkRecord.pending(record.id(), record.from(), record.to()))
                                .toList()
        );
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CimulinkGraphNbt.writeGraph(tag, graph, registries);
        return tag;
    }
}
