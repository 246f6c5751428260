// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeSerializer: a plain replacement written from this program's callers.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

/**
 * Reads and writes one kind of recipe; registered by id. The recipe manager reads recipe files
 * through its codec (the file's "type" names the serializer).
 */
public interface RecipeSerializer<T extends Recipe<?>> {
    MapCodec<T> codec();
}
