// Stand-in for Sable's dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelStorage: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import dev.ryanhcode.sable.sublevel.storage.holding.SavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.region.SubLevelRegionFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import dev.ryanhcode.sable.companion.math.Pose3d;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Keeps unloaded bodies, grouped by holding chunk. The data is held in memory; each region with
 * stored bodies also gets a file "r.X.Z.slvlr" in the folder (gzip NBT: each stored body with its
 * holding chunk, id, plot, pose and blocks), read back when a storage is made on the folder.
 */
public class SubLevelStorage {
    private final Path folder;
    private final Map<Long, SubLevelHoldingChunk> holdingChunks = new LinkedHashMap<>();
    private final Map<UUID, SubLevelData> data = new HashMap<>();

    public SubLevelStorage(Path folder) {
        this.folder = folder;
        readRegions();
    }

    public Path getFolder() {
        return folder;
    }

    public synchronized void save(ChunkPos chunk, SubLevelData subLevel) {
        holdingChunks.computeIfAbsent(chunk.toLong(), k -> new SubLevelHoldingChunk(chunk)).add(new SavedSubLevelPointer(subLevel.uuid()));
        data.put(subLevel.uuid(), subLevel);
        writeRegion(chunk);
    }

    /** Every holding chunk with stored bodies. */
    public synchronized List<SubLevelHoldingChunk> holdingChunks() {
        return List.copyOf(holdingChunks.values());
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
        ListTag bodies = new ListTag();
        for (SubLevelHoldingChunk holding : holdingChunks.values()) {
            ChunkPos pos = holding.getPos();
            if (SubLevelRegionFile.regionOf(pos.x) != regionX || SubLevelRegionFile.regionOf(pos.z) != regionZ) {
                continue;
            }
            for (SavedSubLevelPointer pointer : holding.getSubLevelPointers()) {
                bodies.add(write(pos, data.get(pointer.uuid())));
            }
        }
        Path file = folder.resolve(SubLevelRegionFile.fileName(regionX, regionZ));
        try {
            if (bodies.isEmpty()) {
                Files.deleteIfExists(file);
            } else {
                Files.createDirectories(folder);
                CompoundTag tag = new CompoundTag();
                tag.put("bodies", bodies);
                NbtIo.writeCompressed(tag, file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void readRegions() {
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(SubLevelRegionFile.EXTENSION)).sorted().toList()) {
                for (Tag entry : NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getList("bodies", Tag.TAG_COMPOUND)) {
                    CompoundTag body = (CompoundTag) entry;
                    List<BlockPos> blocks = new ArrayList<>();
                    for (long packed : body.getLongArray("blocks")) {
                        blocks.add(BlockPos.of(packed));
                    }
                    SubLevelData subLevel = new SubLevelData(body.getUUID("uuid"), body.getInt("plotX"), body.getInt("plotZ"),
                            new Pose3d(vector(body, "position"), new Quaterniond(body.getDouble("qx"), body.getDouble("qy"),
                                    body.getDouble("qz"), body.getDouble("qw")), vector(body, "rotationPoint"), vector(body, "scale")), blocks);
                    ChunkPos chunk = new ChunkPos(body.getInt("chunkX"), body.getInt("chunkZ"));
                    holdingChunks.computeIfAbsent(chunk.toLong(), k -> new SubLevelHoldingChunk(chunk)).add(new SavedSubLevelPointer(subLevel.uuid()));
                    data.put(subLevel.uuid(), subLevel);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static CompoundTag write(ChunkPos chunk, SubLevelData subLevel) {
        CompoundTag body = new CompoundTag();
        body.putInt("chunkX", chunk.x);
        body.putInt("chunkZ", chunk.z);
        body.putUUID("uuid", subLevel.uuid());
        body.putInt("plotX", subLevel.plotX());
        body.putInt("plotZ", subLevel.plotZ());
        putVector(body, "position", subLevel.pose().position());
        Quaterniondc orientation = subLevel.pose().orientation();
        body.putDouble("qx", orientation.x());
        body.putDouble("qy", orientation.y());
        body.putDouble("qz", orientation.z());
        body.putDouble("qw", orientation.w());
        putVector(body, "rotationPoint", subLevel.pose().rotationPoint());
        putVector(body, "scale", subLevel.pose().scale());
        body.putLongArray("blocks", subLevel.blocks().stream().map(BlockPos::asLong).toList());
        return body;
    }

    private static void putVector(CompoundTag tag, String key, Vector3dc vector) {
        ListTag list = new ListTag();
        list.add(DoubleTag.valueOf(vector.x()));
        list.add(DoubleTag.valueOf(vector.y()));
        list.add(DoubleTag.valueOf(vector.z()));
        tag.put(key, list);
    }

    private static Vector3d vector(CompoundTag tag, String key) {
        ListTag list = tag.getList(key, Tag.TAG_DOUBLE);
        return new Vector3d(list.getDouble(0), list.getDouble(1), list.getDouble(2));
    }
}
