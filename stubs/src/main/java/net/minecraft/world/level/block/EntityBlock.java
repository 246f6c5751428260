// Stand-in for Minecraft's net.minecraft.world.level.block.EntityBlock: a plain replacement written from this program's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A block that has a block entity; the level makes it with newBlockEntity when the block is placed. */
public interface EntityBlock {
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);

    /** The ticker the level runs each tick for this block's block entity, or null for none. */
    default <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return null;
    }
}
