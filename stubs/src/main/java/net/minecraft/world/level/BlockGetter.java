// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: a plain replacement written from this program's callers.
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Read access to block states, fluids and block entities by position. */
public interface BlockGetter {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity blockEntity = getBlockEntity(pos);
        if (blockEntity == null || blockEntity.getType() != type) {
            return Optional.empty();
        }
        @SuppressWarnings("unchecked")
        T typed = (T) blockEntity;
        return Optional.of(typed);
    }

    /**
     * Fixed at 384 from -64 here; a Minecraft level takes its height and floor from its dimension
     * type.
     */
    default int getHeight() {
        return 384;
    }

    default int getMinBuildHeight() {
        return -64;
    }

    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }
}
