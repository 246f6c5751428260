// Stand-in for Registrate's com.tterrag.registrate.util.entry.ItemEntry: a plain replacement written from this program's callers.
package com.tterrag.registrate.util.entry;

import com.tterrag.registrate.AbstractRegistrate;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemEntry<T extends Item> extends RegistryEntry<T> {

    public ItemEntry(AbstractRegistrate<?> owner, ResourceKey<? extends Registry<? super T>> registryKey,
            ResourceLocation id, Supplier<? extends T> creator) {
        super(owner, registryKey, id, creator);
    }

    public ItemStack asStack() {
        return new ItemStack(get());
    }

    public ItemStack asStack(int count) {
        return new ItemStack(get(), count);
    }

    public boolean isIn(ItemStack stack) {
        // A null stack gives false here, unlike Registrate, which calls getItem() on it and
        // throws.
        return stack != null && stack.getItem() == get();
    }
}
