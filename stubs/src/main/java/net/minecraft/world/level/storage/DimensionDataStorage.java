// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: a plain replacement written from this program's callers.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A level's saved data by name. Data not in memory is loaded from its last saved tag, if any;
 * save() writes each dirty entry back into its tag ({"data": ...}) and clears the dirty mark.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Map<String, CompoundTag> savedTags = new HashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    public DimensionDataStorage() {
        this(null);
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) {
            return data;
        }
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached == null && !cache.containsKey(name)) {
            CompoundTag tag = savedTags.get(name);
            if (tag != null) {
                cached = factory.deserializer().apply(tag.getCompound("data"), registries);
                cache.put(name, cached);
            }
        }
        return (T) cached;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty entry to its saved tag. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (data != null && data.isDirty()) {
                CompoundTag tag = new CompoundTag();
                tag.put("data", data.save(new CompoundTag(), registries));
                savedTags.put(entry.getKey(), tag);
                data.setDirty(false);
            }
        }
    }

    /** The last saved tag of the named data, or null. */
    public CompoundTag getSavedTag(String name) {
        return savedTags.get(name);
    }

    /** Puts a saved tag (as save() writes it) for the named data, to be loaded on first use. */
    public void putSavedTag(String name, CompoundTag tag) {
        savedTags.put(name, tag);
        cache.remove(name);
    }
}
