// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: a plain replacement written from this program's callers.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * A server level's chunk source: its chunk map and generator, and the clients that see its blocks
 * (every client sees every chunk here), which are told of each changed block.
 */
public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final List<Consumer<BlockPos>> blockWatchers = new CopyOnWriteArrayList<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.chunkMap = new ChunkMap(level);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    /** A client starts seeing this level's blocks: it is told of each block that changes. */
    public void addBlockWatcher(Consumer<BlockPos> watcher) {
        blockWatchers.add(watcher);
    }

    public void removeBlockWatcher(Consumer<BlockPos> watcher) {
        blockWatchers.remove(watcher);
    }

    /** The block at the position changed: the clients that see it are told. */
    public void blockChanged(BlockPos pos) {
        BlockPos key = pos.immutable();
        for (Consumer<BlockPos> watcher : blockWatchers) {
            watcher.accept(key);
        }
    }
}
