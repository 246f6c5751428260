// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeSerializer: a plain replacement written from this program's callers.
package net.minecraft.world.item.crafting;

/**
 * Reads and writes one kind of recipe; registered by id. (Nothing in these mods reads recipes from
 * data through it, so the stand-in has no codecs.)
 */
public interface RecipeSerializer<T extends Recipe<?>> {
}
