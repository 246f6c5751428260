/*
 * Pairs a dimension key with a block position, so equal coordinates in different dimensions stay
 * distinct; the constructor stores an immutable copy of the position.
 */
package com.brabefen.synaxis.foundation.physics;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record WorldBlockPos(ResourceKey<Level> dimension, BlockPos pos) {
    public WorldBlockPos {
        pos = pos.immutable();
    }

    public static WorldBlockPos of(Level level, BlockPos pos) {
        return new WorldBlockPos(level.dimension(), pos);
    }
}
