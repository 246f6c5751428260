/*
 * Stores the per-level constraint mirror records as SavedData under DATA_NAME, using
 * ConstraintMirrorNbt for the NBT format. get loads the data from the level's storage, or creates
 * it if absent, through FACTORY. load rebuilds the records from NBT without marking them dirty.
 * replaceAll swaps in a whole new set and marks it dirty, so the next save writes it in the sorted
 * order.
 */
package com.brabefen.synaxis.foundation.physics.constraint.graph;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class ConstraintMirrorSavedData extends SavedData {
    public static final String DATA_NAME = "synaxis_constraint_mirror";

    /**
     * The constructor supplies fresh data when nothing is stored yet; load handles an existing
     * tag.
     */
    private static final Factory<ConstraintMirrorSavedData> FACTORY =
            new Factory<>(ConstraintMirrorSavedData::new, ConstraintMirrorSavedData::load);

    /**
     * Records are keyed by ConstraintKey. With duplicate keys, the later record replaces the value
     * but the key keeps its first position in the LinkedHashMap.
     */
    private final Map<ConstraintKey, ConstraintMirrorRecord> records = new LinkedHashMap<>();

    public static ConstraintMirrorSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * Returns empty for a null level, or when get throws a NullPointerException, instead of
     * propagating the exception.
     */
    public static Optional<ConstraintMirrorSavedData> getIfReady(ServerLevel level) {
        if (level == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(get(level));
        } catch (NullPointerException exception) {
            return Optional.empty();
        }
    }

    private static ConstraintMirrorSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ConstraintMirrorSavedData data = new ConstraintMirrorSavedData();
        data.setRecords(ConstraintMirrorNbt.readRecords(tag));
        return data;
    }

    /**
     * Returns a copy, so callers cannot change the stored map through it.
     */
    public List<ConstraintMirrorRecord> records() {
        return List.copyOf(records.values());
    }

    /**
     * Setting the records alone does not persist them; setDirty is what makes the data storage
     * save them.
     */
    public void replaceAll(Collection<ConstraintMirrorRecord> mirrorRecords) {
        setRecords(mirrorRecords);
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ConstraintMirrorNbt.writeRecords(tag, records.values());
        return tag;
    }

    /**
     * The map is cleared first, so records missing from the new collection are dropped.
     */
    private void setRecords(Collection<ConstraintMirrorRecord> mirrorRecords) {
        records.clear();
        mirrorRecords.forEach(record -> records.put(record.key(), record));
    }
}
