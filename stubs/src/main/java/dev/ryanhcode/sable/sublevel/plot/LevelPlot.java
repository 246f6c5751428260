// Stand-in for Sable's dev.ryanhcode.sable.sublevel.plot.LevelPlot: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * The region of the level where a body's blocks are kept, in model space. Plots sit on a grid far
 * out in the level: plot (x, z) owns SIZE_CHUNKS x SIZE_CHUNKS chunks starting at chunk
 * (ORIGIN_CHUNK + x * SIZE_CHUNKS, ORIGIN_CHUNK + z * SIZE_CHUNKS). The plot holds the body's block
 * set.
 */
public class LevelPlot {
    public static final int SIZE_CHUNKS = 64;
    public static final int ORIGIN_CHUNK = 1_200_000;
    /** The height blocks are put at when a body is assembled into a plot. */
    public static final int CENTER_Y = 64;

    private final int plotX;
    private final int plotZ;
    private final Set<Long> blocks = new LinkedHashSet<>();
    private final Map<Long, PlotChunkHolder> loadedChunks = new LinkedHashMap<>();
    private final BoundingBox3i bounds = new BoundingBox3i();

    public LevelPlot(int plotX, int plotZ) {
        this.plotX = plotX;
        this.plotZ = plotZ;
    }

    public int getX() {
        return plotX;
    }

    public int getZ() {
        return plotZ;
    }

    /** The plot's grid coordinates packed like a chunk position. */
    public long plotCoordinate() {
        return ChunkPos.asLong(plotX, plotZ);
    }

    public int minChunkX() {
        return ORIGIN_CHUNK + plotX * SIZE_CHUNKS;
    }

    public int minChunkZ() {
        return ORIGIN_CHUNK + plotZ * SIZE_CHUNKS;
    }

    public ChunkPos getCenterChunk() {
        return new ChunkPos(minChunkX() + SIZE_CHUNKS / 2, minChunkZ() + SIZE_CHUNKS / 2);
    }

    public BlockPos getCenterBlock() {
        ChunkPos center = getCenterChunk();
        return new BlockPos(center.x * 16 + 8, CENTER_Y, center.z * 16 + 8);
    }

    /** Whether the chunk lies in this plot's square. */
    public boolean containsChunk(int chunkX, int chunkZ) {
        return chunkX >= minChunkX() && chunkX < minChunkX() + SIZE_CHUNKS
                && chunkZ >= minChunkZ() && chunkZ < minChunkZ() + SIZE_CHUNKS;
    }

    public boolean contains(BlockPos pos) {
        return containsChunk(Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16));
    }

    /** The plot (x, z) on the grid that holds the chunk, or null when the chunk is outside the plot area. */
    public static int[] plotOfChunk(int chunkX, int chunkZ) {
        if (chunkX < ORIGIN_CHUNK || chunkZ < ORIGIN_CHUNK) {
            return null;
        }
        return new int[]{(chunkX - ORIGIN_CHUNK) / SIZE_CHUNKS, (chunkZ - ORIGIN_CHUNK) / SIZE_CHUNKS};
    }

    /** Adds a block of the body; it must lie in the plot. Returns false if it was already there. */
    public boolean addBlock(BlockPos pos) {
        if (!contains(pos)) {
            throw new IllegalArgumentException("Block " + pos + " is outside plot " + plotX + ", " + plotZ);
        }
        if (!blocks.add(pos.asLong())) {
            return false;
        }
        int cx = Math.floorDiv(pos.getX(), 16);
        int cz = Math.floorDiv(pos.getZ(), 16);
        loadedChunks.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> new PlotChunkHolder(new ChunkPos(cx, cz))).adjustBlockCount(1);
        recomputeBounds();
        return true;
    }

    public boolean removeBlock(BlockPos pos) {
        if (!blocks.remove(pos.asLong())) {
            return false;
        }
        long chunk = ChunkPos.asLong(Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16));
        PlotChunkHolder holder = loadedChunks.get(chunk);
        if (holder != null) {
            holder.adjustBlockCount(-1);
            if (holder.getBlockCount() <= 0) {
                loadedChunks.remove(chunk);
            }
        }
        recomputeBounds();
        return true;
    }

    public boolean hasBlock(BlockPos pos) {
        return blocks.contains(pos.asLong());
    }

    public List<BlockPos> getBlocks() {
        List<BlockPos> out = new ArrayList<>(blocks.size());
        for (long packed : blocks) {
            out.add(BlockPos.of(packed));
        }
        return out;
    }

    /** The body's cells as {x, y, z} triples. */
    public List<int[]> cells() {
        List<int[]> out = new ArrayList<>(blocks.size());
        for (long packed : blocks) {
            out.add(new int[]{BlockPos.getX(packed), BlockPos.getY(packed), BlockPos.getZ(packed)});
        }
        return out;
    }

    public int blockCount() {
        return blocks.size();
    }

    /** The box around the body's blocks; empty (zero volume) when it has none. */
    public BoundingBox3ic getBoundingBox() {
        return bounds;
    }

    public Collection<PlotChunkHolder> getLoadedChunks() {
        return List.copyOf(loadedChunks.values());
    }

    private void recomputeBounds() {
        bounds.set(0, 0, 0, -1, -1, -1);
        for (long packed : blocks) {
            bounds.expandTo(BlockPos.getX(packed), BlockPos.getY(packed), BlockPos.getZ(packed));
        }
    }
}
