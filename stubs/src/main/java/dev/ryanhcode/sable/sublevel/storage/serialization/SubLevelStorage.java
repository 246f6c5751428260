// Stand-in for Sable's dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelStorage: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import dev.ryanhcode.sable.sublevel.storage.holding.SavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.region.SubLevelRegionFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps unloaded bodies, grouped by holding chunk. The data is held in memory; each region with
 * stored bodies also gets a file "r.X.Z.slvlr" in the folder listing "chunkX chunkZ uuid" lines,
 * so the folder shows what is stored.
 */
public class SubLevelStorage {
    private final Path folder;
    private final Map<Long, SubLevelHoldingChunk> holdingChunks = new LinkedHashMap<>();
    private final Map<UUID, SubLevelData> data = new HashMap<>();

    public SubLevelStorage(Path folder) {
        this.folder = folder;
    }

    public Path getFolder() {
        return folder;
    }

    public synchronized void save(ChunkPos chunk, SubLevelData subLevel) {
        holdingChunks.computeIfAbsent(chunk.toLong(), k -> new SubLevelHoldingChunk(chunk)).add(new SavedSubLevelPointer(subLevel.uuid()));
        data.put(subLevel.uuid(), subLevel);
        writeRegion(chunk);
    }

    @Nullable
    public synchronized SubLevelHoldingChunk attemptLoadHoldingChunk(ChunkPos chunk) {
        return holdingChunks.get(chunk.toLong());
    }

    @Nullable
    public synchronized SubLevelData attemptLoadSubLevel(ChunkPos chunk, SavedSubLevelPointer pointer) {
        SubLevelHoldingChunk holding = holdingChunks.get(chunk.toLong());
        if (holding == null || !holding.getSubLevelPointers().contains(pointer)) {
            return null;
        }
        return data.get(pointer.uuid());
    }

    /** Forgets a stored body (it was loaded again or deleted). */
    public synchronized boolean remove(ChunkPos chunk, UUID uuid) {
        SubLevelHoldingChunk holding = holdingChunks.get(chunk.toLong());
        if (holding == null || !holding.remove(uuid)) {
            return false;
        }
        if (holding.isEmpty()) {
            holdingChunks.remove(chunk.toLong());
        }
        data.remove(uuid);
        writeRegion(chunk);
        return true;
    }

    private void writeRegion(ChunkPos chunk) {
        int regionX = SubLevelRegionFile.regionOf(chunk.x);
        int regionZ = SubLevelRegionFile.regionOf(chunk.z);
        List<String> lines = new ArrayList<>();
        for (SubLevelHoldingChunk holding : holdingChunks.values()) {
            ChunkPos pos = holding.getPos();
            if (SubLevelRegionFile.regionOf(pos.x) != regionX || SubLevelRegionFile.regionOf(pos.z) != regionZ) {
                continue;
            }
            for (SavedSubLevelPointer pointer : holding.getSubLevelPointers()) {
                lines.add(pos.x + " " + pos.z + " " + pointer.uuid());
            }
        }
        Path file = folder.resolve(SubLevelRegionFile.fileName(regionX, regionZ));
        try {
            if (lines.isEmpty()) {
                Files.deleteIfExists(file);
            } else {
                Files.createDirectories(folder);
                Files.write(file, lines, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
