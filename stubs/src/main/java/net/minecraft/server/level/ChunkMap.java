// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: a plain replacement written from this program's callers.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The chunk holders of a server level by packed chunk position, and its chunk files: one gzip NBT
 * file a chunk, chunks/c.X.Z.dat in the level's folder, with the chunk's non-air block states
 * (block id and properties) and each block entity's saved tag. A chunk is written only when what
 * it would write differs from what it last wrote or read.
 */
public class ChunkMap {
    private final ServerLevel level;
    private final Map<Long, ChunkHolder> visibleChunks = new HashMap<>();
    private final Map<Long, CompoundTag> writtenChunks = new HashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public ChunkHolder getVisibleChunkIfPresent(long packedPos) {
        return visibleChunks.get(packedPos);
    }

    public ChunkHolder getOrCreateHolder(ChunkPos pos) {
        return visibleChunks.computeIfAbsent(pos.toLong(), k -> new ChunkHolder(pos));
    }

    /** Writes the holder's chunk when it changed since it was last written; true when it was written. */
    protected boolean saveChunkIfNeeded(ChunkHolder holder) {
        ChunkPos pos = holder.getPos();
        Map<BlockPos, BlockState> states = new HashMap<>();
        level.getBlockStates().forEach((at, state) -> {
            if (at.getX() >> 4 == pos.x && at.getZ() >> 4 == pos.z) {
                states.put(at, state);
            }
        });
        return saveChunk(pos, states);
    }

    /** Writes every chunk that changed since it was last written; a chunk left empty loses its file. */
    public void saveAllChunks() {
        Map<Long, Map<BlockPos, BlockState>> byChunk = new HashMap<>();
        level.getBlockStates().forEach((at, state) ->
                byChunk.computeIfAbsent(ChunkPos.asLong(at.getX() >> 4, at.getZ() >> 4), k -> new HashMap<>()).put(at, state));
        Set<Long> chunks = new LinkedHashSet<>(byChunk.keySet());
        chunks.addAll(writtenChunks.keySet());
        for (long chunk : chunks) {
            saveChunk(new ChunkPos(chunk), byChunk.getOrDefault(chunk, Map.of()));
        }
    }

    private boolean saveChunk(ChunkPos pos, Map<BlockPos, BlockState> states) {
        CompoundTag tag = writeChunk(pos, states);
        CompoundTag written = writtenChunks.get(pos.toLong());
        if (states.isEmpty() ? written == null : tag.equals(written)) {
            return false;
        }
        Path file = chunkFile(pos);
        try {
            if (states.isEmpty()) {
                Files.deleteIfExists(file);
                writtenChunks.remove(pos.toLong());
            } else {
                Files.createDirectories(file.getParent());
                NbtIo.writeCompressed(tag, file);
                writtenChunks.put(pos.toLong(), tag);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to save chunk " + pos, e);
        }
        return true;
    }

    private CompoundTag writeChunk(ChunkPos pos, Map<BlockPos, BlockState> states) {
        ListTag blocks = new ListTag();
        ListTag blockEntities = new ListTag();
        List<BlockPos> positions = new ArrayList<>(states.keySet());
        positions.sort(Comparator.comparingLong(BlockPos::asLong));
        for (BlockPos at : positions) {
            if (BuiltInRegistries.BLOCK.getKey(states.get(at).getBlock()) == null) {
                continue; // a block no registry knows (made by hand) cannot be named in a save
            }
            CompoundTag block = new CompoundTag();
            block.put("pos", NbtUtils.writeBlockPos(at));
            block.put("state", NbtUtils.writeBlockState(states.get(at)));
            blocks.add(block);
            BlockEntity blockEntity = level.getBlockEntity(at);
            if (blockEntity != null) {
                blockEntities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
            }
        }
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", pos.x);
        tag.putInt("zPos", pos.z);
        tag.put("blocks", blocks);
        tag.put("block_entities", blockEntities);
        return tag;
    }

    /**
     * Reads every chunk file of the level back, as chunks load: first every block state (no
     * placement hooks run), then each block entity, made by its block, loaded from its tag
     * (loadAdditional) and put in the level.
     */
    public void loadAllChunks() {
        Path folder = chunkFile(new ChunkPos(0, 0)).getParent();
        if (!Files.isDirectory(folder)) {
            return;
        }
        List<CompoundTag> chunks = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".dat")).sorted().toList()) {
                CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                ChunkPos pos = new ChunkPos(tag.getInt("xPos"), tag.getInt("zPos"));
                writtenChunks.put(pos.toLong(), tag);
                getOrCreateHolder(pos);
                chunks.add(tag);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load the chunks of " + level, e);
        }
        for (CompoundTag chunk : chunks) {
            for (Tag entry : chunk.getList("blocks", Tag.TAG_COMPOUND)) {
                CompoundTag block = (CompoundTag) entry;
                BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), block.getCompound("state"));
                NbtUtils.readBlockPos(block, "pos").ifPresent(at -> level.loadBlockState(at, state));
            }
        }
        for (CompoundTag chunk : chunks) {
            for (Tag entry : chunk.getList("block_entities", Tag.TAG_COMPOUND)) {
                CompoundTag saved = (CompoundTag) entry;
                BlockPos at = new BlockPos(saved.getInt("x"), saved.getInt("y"), saved.getInt("z"));
                BlockEntity blockEntity = BlockEntity.loadStatic(at, level.getBlockState(at), saved, level.registryAccess());
                if (blockEntity != null) {
                    level.setBlockEntity(blockEntity);
                }
            }
        }
    }

    private Path chunkFile(ChunkPos pos) {
        return level.getFolder().resolve("chunks").resolve("c." + pos.x + "." + pos.z + ".dat");
    }

    protected void processUnloads(java.util.function.BooleanSupplier hasMoreTime) {
    }

    /** An entity tracked for players: the connections that see it. Nothing is sent. */
    class TrackedEntity {
        private final ServerEntity serverEntity;
        private final Entity entity;
        private final Set<ServerPlayerConnection> seenBy = new HashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
            this.serverEntity = new ServerEntity((ServerLevel) entity.level(), entity);
        }

        /** Checks whether the player sees the entity; no range is tracked here. */
        void updatePlayer(ServerPlayer player) {
        }
    }
}
