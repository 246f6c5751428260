// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.functions.LootItemFunctionType: a plain replacement written from this program's callers.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.MapCodec;

/** A kind of loot function, registered by id; its codec reads the function's fields from a table. */
public record LootItemFunctionType<T extends LootItemFunction>(MapCodec<T> codec) {
}
