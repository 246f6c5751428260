// Stand-in for Minecraft's net.minecraft.world.item.crafting.SingleRecipeInput: a plain replacement written from this program's callers.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** A recipe input of one stack. */
public record SingleRecipeInput(ItemStack item) implements RecipeInput {
}
