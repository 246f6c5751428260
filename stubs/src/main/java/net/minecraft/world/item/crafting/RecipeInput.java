// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeInput: a plain replacement written from this program's callers.
package net.minecraft.world.item.crafting;

/** What a recipe is matched against. */
public interface RecipeInput {
}
