// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeHolder: a plain replacement written from this program's callers.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/** A recipe with its id. */
public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
}
