// Stand-in for Create's com.simibubi.create.foundation.block.IBE: a plain replacement written from this program's callers.
package com.simibubi.create.foundation.block;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block with one kind of block entity. Makes the entity from its type and, for smart block
 * entities, ticks them every level tick.
 */
public interface IBE<T extends BlockEntity> extends EntityBlock {

    Class<T> getBlockEntityClass();

    BlockEntityType<? extends T> getBlockEntityType();

    @Override
    default BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return getBlockEntityType().create(pos, state);
    }

    @Override
    default <S extends BlockEntity> BlockEntityTicker<S> getTicker(Level level, BlockState state, BlockEntityType<S> type) {
        if (SmartBlockEntity.class.isAssignableFrom(getBlockEntityClass())) {
            return (tickLevel, pos, tickState, blockEntity) -> {
                if (blockEntity instanceof SmartBlockEntity smart) {
                    smart.tick();
                }
            };
        }
        return null;
    }

    /** The block entity at pos if it is of this block's class, else null. */
    default T getBlockEntity(BlockGetter level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Class<T> expected = getBlockEntityClass();
        return expected.isInstance(blockEntity) ? expected.cast(blockEntity) : null;
    }

    default Optional<T> getBlockEntityOptional(BlockGetter level, BlockPos pos) {
        return Optional.ofNullable(getBlockEntity(level, pos));
    }

    default void withBlockEntityDo(BlockGetter level, BlockPos pos, Consumer<T> action) {
        getBlockEntityOptional(level, pos).ifPresent(action);
    }

    default <R> R onBlockEntityUse(BlockGetter level, BlockPos pos, Function<T, R> action, R fallback) {
        return getBlockEntityOptional(level, pos).map(action).orElse(fallback);
    }

    /**
     * For a block's onRemove: when the block is replaced by another block, the smart block entity
     * is destroyed and the block entity removed from the level.
     */
    static void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState) {
        if (!state.hasBlockEntity()) {
            return;
        }
        if (newState != null && state.getBlock() == newState.getBlock() && newState.hasBlockEntity()) {
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof SmartBlockEntity smart) {
            smart.destroy();
        }
        level.removeBlockEntity(pos);
    }
}
