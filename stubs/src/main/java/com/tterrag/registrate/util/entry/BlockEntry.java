// Stand-in for Registrate's com.tterrag.registrate.util.entry.BlockEntry: a plain replacement written from this program's callers.
package com.tterrag.registrate.util.entry;

import com.tterrag.registrate.AbstractRegistrate;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntry<T extends Block> extends RegistryEntry<T> {

    public BlockEntry(AbstractRegistrate<?> owner, ResourceKey<? extends Registry<? super T>> registryKey,
            ResourceLocation id, Supplier<? extends T> creator) {
        super(owner, registryKey, id, creator);
    }

    public BlockState getDefaultState() {
        return get().defaultBlockState();
    }

    /** True when the state belongs to this entry's block. */
    public boolean has(BlockState state) {
        // A null state gives false in this stub, unlike Registrate, which calls getBlock() on it
        // and throws.
        return state != null && isPresent() && state.getBlock() == get();
    }

    public ItemStack asStack() {
        return new ItemStack(get());
    }

    public ItemStack asStack(int count) {
        return new ItemStack(get(), count);
    }
}
