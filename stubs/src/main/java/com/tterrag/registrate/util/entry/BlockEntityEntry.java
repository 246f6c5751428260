// Stand-in for Registrate's com.tterrag.registrate.util.entry.BlockEntityEntry: a plain replacement written from this program's callers.
package com.tterrag.registrate.util.entry;

import com.tterrag.registrate.AbstractRegistrate;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity type entry that builds its type from a supplier through RegistryEntry, unlike
 * Registrate, which wraps a registry holder.
 */
public class BlockEntityEntry<T extends BlockEntity> extends RegistryEntry<BlockEntityType<T>> {

    public BlockEntityEntry(AbstractRegistrate<?> owner, ResourceKey<? extends Registry<? super BlockEntityType<T>>> registryKey,
            ResourceLocation id, Supplier<? extends BlockEntityType<T>> creator) {
        super(owner, registryKey, id, creator);
    }

    /** True when the block entity is of this entry's type. */
    public boolean is(BlockEntity blockEntity) {
        return blockEntity != null && blockEntity.getType() == get();
    }

    @SuppressWarnings("unchecked")
    public Optional<T> get(BlockGetter level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return is(blockEntity) ? Optional.of((T) blockEntity) : Optional.empty();
    }

    public T create(BlockPos pos, BlockState state) {
        return get().create(pos, state);
    }
}
