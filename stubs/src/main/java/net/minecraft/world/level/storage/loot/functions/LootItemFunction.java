// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.functions.LootItemFunction: a plain replacement written from this program's callers.
package net.minecraft.world.level.storage.loot.functions;

import java.util.function.BiFunction;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** A step of a loot table that changes each stack it makes; apply returns the changed stack. */
public interface LootItemFunction extends BiFunction<ItemStack, LootContext, ItemStack> {
    LootItemFunctionType<? extends LootItemFunction> getType();
}
