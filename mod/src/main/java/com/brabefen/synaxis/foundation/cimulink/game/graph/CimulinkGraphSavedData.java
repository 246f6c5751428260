/*
 * Stores the Cimulink graph for one server level as SavedData under DATA_NAME and wraps a single
 * SavedCimulinkGraph. get loads or creates it through the level's data storage, load rebuilds the
 * graph from NBT, and save writes it back through CimulinkGraphNbt. replaceFrom copies another
 * graph in and marks the data dirty, so the next save includes the change.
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
    private static final Factory<CimulinkGraphSavedData> FACTORY = new Factory<>(
            CimulinkGraphSavedData::new,
            CimulinkGraphSavedData::load);

    private final SavedCimulinkGraph graph = new SavedCimulinkGraph();

    public static CimulinkGraphSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * Treats a null level, or a NullPointerException thrown while the storage is reached, as not
     * ready and returns empty instead of propagating the exception.
     */
    public static Optional<CimulinkGraphSavedData> getIfReady(ServerLevel level) {
        if (level == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(get(level));
        } catch (NullPointerException exception) {
            return Optional.empty();
        }
    }

    /**
     * Both record lists go through replaceAll, so the rebuilt graph's body and link indexes are
     * consistent with what was read; registries is not used when reading.
     */
    private static CimulinkGraphSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        CimulinkGraphSavedData data = new CimulinkGraphSavedData();
        data.graph.replaceAll(CimulinkGraphNbt.readEndpoints(tag), CimulinkGraphNbt.readLinks(tag));
        return data;
    }

    public List<EndpointRecord> endpoints() {
        return List.copyOf(graph.endpointRecords());
    }

    public List<LinkRecord> links() {
        return List.copyOf(graph.linkRecords());
    }

    /**
     * Tombstoned records are dropped, endpoints are forced to UNLOADED and links are reset to
     * pending, so a later resolve recomputes link states against the live registry; a null
     * snapshot empties the graph.
     */
    public void replaceFrom(SavedCimulinkGraph snapshot) {
        graph.replaceAll(
                snapshot == null ? List.of() : snapshot.endpointRecords().stream()
                        .filter(record -> record.state() != EndpointRecordState.TOMBSTONED)
                        .map(record -> new EndpointRecord(
                                record.id(),
                                record.lastKnownAddress(),
                                EndpointRecordState.UNLOADED,
                                record.lastKnownSchema(),
                                record.pasteSessionId()))
                        .toList(),
                snapshot == null ? List.of() : snapshot.linkRecords().stream()
                        .filter(record -> record.state() != LinkState.TOMBSTONED)
                        .map(record -> LinkRecord.pending(record.id(), record.from(), record.to()))
                        .toList());
        // Without setDirty the level storage would not call save, and the replacement would be
        // lost.
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CimulinkGraphNbt.writeGraph(tag, graph, registries);
        return tag;
    }
}
