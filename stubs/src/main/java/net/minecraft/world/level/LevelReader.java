// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: a plain replacement written from this program's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** Read access to a level. */
public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    default boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    default boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }
}
