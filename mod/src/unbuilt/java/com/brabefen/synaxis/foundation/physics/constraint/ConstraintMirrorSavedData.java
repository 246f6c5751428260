/*
 * Keeps a per-level SavedData mirror of constraint records, keyed by ConstraintKey. get creates
 * the instance or loads it from level storage under DATA_NAME, and load fills it through
 * ConstraintMirrorNbt.readRecords. replaceAll swaps in a whole new set and marks the data dirty so
 * the level saves it. save writes the records back through writeRecords in sorted order. Callers
 * read a snapshot through records().
 */
package com.brabefen.synaxis.foundation.physics.constraint;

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

    private static final SavedData.Factory<ConstraintMirrorSavedData> FACTORY =
            new SavedData.Factory<>(ConstraintMirrorSavedData::new, ConstraintMirrorSavedData::load);

    /**
     * Insertion-ordered. When a key repeats, the later record replaces the value but keeps the
     * first entry's position.
     */
    private final Map<ConstraintKey, ConstraintMirrorRecord> records = new LinkedHashMap<>();

    public static ConstraintMirrorSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * Returns empty for a null level or one with no chunk source yet. Otherwise it behaves like
     * get.
     */
    public static Optional<ConstraintMirrorSavedData> getIfReady(ServerLevel level) {
        if (level == null || level.getChunkSource() == null) {
            return Optional.empty();
        }
        return Optional.of(get(level));
    }

    /**
     * setRecords is used directly here, so loading does not mark the data dirty.
     */
    private static ConstraintMirrorSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ConstraintMirrorSavedData data = new ConstraintMirrorSavedData();
        data.setRecords(ConstraintMirrorNbt.readRecords(tag));
        return data;
    }

    public List<ConstraintMirrorRecord> records() {
        // Returns an immutable copy, so callers cannot change the map through it.
        return List.copyOf(records.values());
    }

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
     * Clears the map first, so the records passed in fully replace the old contents and an empty
     * collection empties the mirror.
     */
    private void setRecords(Collection<ConstraintMirrorRecord> mirrorRecords) {
        records.clear();
        mirrorRecords.forEach(record -> records.put(record.key(), record));
    }
}
