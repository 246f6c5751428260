/*
 * Computes the inclusive axis-aligned box around a collection of block positions by taking the
 * minimum and maximum of each axis in a single pass.
 */
package com.brabefen.synaxis.foundation.physics.assembly;

import java.util.Collection;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * The box spanned by a set of blocks, both corners inclusive.
 */
public record BlockVolume(BlockPos min, BlockPos max) {
    /**
     * Null for an empty collection.
     */
    @Nullable
    public static BlockVolume fromBlocks(Collection<BlockPos> blocks) {
        // Without this check the loop would leave the starting extremes in place and build an
        // inverted box.
        if (blocks.isEmpty()) {
            return null;
        }
        // The extremes start at the opposite int limits, so the first position sets every bound;
        // for example, blocks (1,5,2) and (3,0,2) give min (1,0,2) and max (3,5,2).
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : blocks) {
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        return new BlockVolume(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
    }
}
