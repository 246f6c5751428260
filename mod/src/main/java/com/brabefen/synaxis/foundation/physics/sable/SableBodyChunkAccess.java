/*
 * Converts a Sable body's plot into a BodyChunkSpan for a non-ground body in the given server
 * level. The body is resolved to its server sublevel through the shared SableBodyLookup. The chunk
 * rectangle is the bounding range of the plot's loaded chunks, or the plot's centre chunk when
 * none are loaded. The block box spans whole chunks horizontally and takes its height from the
 * plot bounding box; a centre block is derived from those edges.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.chunk.BodyChunkAccess;
import com.brabefen.synaxis.foundation.physics.chunk.BodyChunkSpan;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Sable adapter for derived body chunk metadata.
 *
 * <p>This class only converts the public {@link LevelPlot} view to
 * {@link BodyChunkSpan}.</p>
 */
public final class SableBodyChunkAccess implements BodyChunkAccess {

    /**
     * Blocks along one side of a chunk, used to turn chunk coordinates into block coordinates.
     */
    private static final int CHUNK_SIZE = 16;

    private final SableBodyLookup lookup;

    public SableBodyChunkAccess(SableBodyLookup lookup) {
        this.lookup = Objects.requireNonNull(lookup, "lookup");
    }

    @Override
    public Optional<BodyChunkSpan> chunkSpan(ServerLevel level, BodyId bodyId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        // Ground ids and bodies from another dimension return empty without touching the lookup.
        if (bodyId.isGround() || !bodyId.dimension().equals(level.dimension()))
            return Optional.empty();
        return lookup.serverSubLevel(level, bodyId)
                .map(subLevel -> span(bodyId, subLevel));
    }

    private static BodyChunkSpan span(BodyId bodyId, ServerSubLevel subLevel) {
        LevelPlot plot = subLevel.getPlot();
        // A plot with no loaded chunk holders still gets a span covering just its centre chunk.
        ChunkRange chunks = loadedChunkRange(plot).orElseGet(() -> singleChunk(plot.getCenterChunk()));
        BoundingBox3ic bounds = plot.getBoundingBox();
        BlockPos plotCenter = plot.getCenterBlock();

        // Worked example: chunks x from -2 to 1 give minBlockX = -32 and an exclusive end of 32,
        // so maxBlockX = 31.
        int minBlockX = chunkStartBlock(chunks.minX());
        int maxBlockX = chunkEndBlockExclusive(chunks.maxX()) - 1;
        int minBlockZ = chunkStartBlock(chunks.minZ());
        int maxBlockZ = chunkEndBlockExclusive(chunks.maxZ()) - 1;
        // The vertical range comes from the plot bounding box only when that box has volume;
        // otherwise it collapses to the centre block's Y.
        int minBlockY = hasVolume(bounds) ? bounds.minY() : plotCenter.getY();
        int maxBlockY = hasVolume(bounds) ? bounds.maxY() : plotCenter.getY();
        // Each centre is computed from an inclusive min and an exclusive max. For chunks -2 to 1
        // that gives centerBetween(-32, 32) = 0, and for Y 60 to 63 it gives centerBetween(60, 64)
        // = 62.
        int centerX = centerBetween(minBlockX, chunkEndBlockExclusive(chunks.maxX()));
        int centerY = centerBetween(minBlockY, maxBlockY + 1);
        int centerZ = centerBetween(minBlockZ, chunkEndBlockExclusive(chunks.maxZ()));

        return new BodyChunkSpan(
                bodyId,
                new ChunkPos(chunks.minX(), chunks.minZ()),
                new ChunkPos(chunks.maxX(), chunks.maxZ()),
                new BlockPos(minBlockX, minBlockY, minBlockZ),
                new BlockPos(maxBlockX, maxBlockY, maxBlockZ),
                new BlockPos(centerX, centerY, centerZ)
        );
    }

    private static Optional<ChunkRange> loadedChunkRange(LevelPlot plot) {
        ChunkRange range = null;
        for (PlotChunkHolder holder : plot.getLoadedChunks()) {
            // Null holders are skipped; if every holder is null, the range stays null and the
            // result is empty.
            if (holder == null)
                continue;
            ChunkPos pos = holder.getPos();
            range = range == null ? singleChunk(pos) : range.include(pos);
        }
        return Optional.ofNullable(range);
    }

    private static ChunkRange singleChunk(ChunkPos pos) {
        return new ChunkRange(pos.x, pos.z, pos.x, pos.z);
    }

    private static int chunkStartBlock(int chunk) {
        return chunk * CHUNK_SIZE;
    }

    private static int chunkEndBlockExclusive(int chunk) {
        return (chunk + 1) * CHUNK_SIZE;
    }

    private static int centerBetween(int inclusiveMin, int exclusiveMax) {
        // floorDiv rounds toward negative infinity, so centerBetween(-3, 0) is -2 rather than -1.
        return Math.floorDiv(inclusiveMin + exclusiveMax, 2);
    }

    private static boolean hasVolume(BoundingBox3ic bounds) {
        // A null box or one with zero volume counts as having no volume.
        return bounds != null && bounds.volume() > 0;
    }

    /**
     * Inclusive chunk-coordinate rectangle; include returns a new, widened range and never changes
     * the receiver.
     */
    private record ChunkRange(int minX, int minZ, int maxX, int maxZ) {
        private ChunkRange include(ChunkPos pos) {
            return new ChunkRange(
                    Math.min(minX, pos.x),
                    Math.min(minZ, pos.z),
                    Math.max(maxX, pos.x),
                    Math.max(maxZ, pos.z)
            );
        }
    }
}
