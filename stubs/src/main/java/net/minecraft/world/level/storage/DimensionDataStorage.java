// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: a plain replacement written from this program's callers.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A level's saved data by name. Data not in memory is loaded from its last saved tag, if any;
 * save() writes each dirty entry back into its tag ({"data": ...}) and clears the dirty mark.
 * A storage with a folder keeps each tag in it as <name>.dat (gzip NBT): a tag not in memory is
 * read from there, and save() writes there too.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Map<String, CompoundTag> savedTags = new HashMap<>();
    private final HolderLookup.Provider registries;
    private final Path folder;

    public DimensionDataStorage(HolderLookup.Provider registries) {
        this(null, registries);
    }

    public DimensionDataStorage(Path folder, HolderLookup.Provider registries) {
        this.folder = folder;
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
            CompoundTag tag = savedTags.containsKey(name) ? savedTags.get(name) : readFile(name);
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
                writeFile(entry.getKey(), tag);
            }
        }
    }

    private CompoundTag readFile(String name) {
        Path file = folder == null ? null : folder.resolve(name + ".dat");
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            savedTags.put(name, tag);
            return tag;
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read saved data " + file, e);
        }
    }

    private void writeFile(String name, CompoundTag tag) {
        if (folder == null) {
            return;
        }
        try {
            Files.createDirectories(folder);
            NbtIo.writeCompressed(tag, folder.resolve(name + ".dat"));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to save saved data " + name, e);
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
