package com.brabefen.synaxis.foundation.physics.chunk;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

import org.joml.Vector3d;

/** Derived chunk span for one body in one level. */
public record BodyChunkSpan(
    BodyId bodyId,
    ChunkPos minChunk,
    ChunkPos maxChunk,
    BlockPos minBlock,
    BlockPos maxBlock,
    BlockPos centerBlock
) {
    public BodyChunkSpan {
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(minChunk, "minChunk");
        Objects.requireNonNull(maxChunk, "maxChunk");
        Objects.requireNonNull(minBlock, "minBlock");
        Objects.requireNonNull(maxBlock, "maxBlock");
        Objects.requireNonNull(centerBlock, "centerBlock");
        // Only the chunk bounds are checked for order. The block bounds and centerBlock are not
        // checked against them or against each other.
        if (maxChunk.x < minChunk.x || maxChunk.z < minChunk.z) {
            throw new IllegalArgumentException("maxChunk must not be before minChunk");
        }
    }

    /** Returns the position of the span's center block as a vector. */
    public Vector3d centerAnchor() {
        // Allocates a new vector on every call; the overload below reuses a caller's vector.
        return centerAnchor(new Vector3d());
    }

    /** Writes the position of the span's center block into a caller-owned vector. */
    public Vector3d centerAnchor(Vector3d dest) {
        Objects.requireNonNull(dest, "dest");
        // Uses the block's integer coordinates, not its middle. Block (3, 64, -2) gives (3.0,
        // 64.0, -2.0).
        return dest.set(centerBlock.getX(), centerBlock.getY(), centerBlock.getZ());
    }
}
