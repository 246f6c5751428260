// Stand-in for Minecraft: net.minecraft.world.item.crafting.RecipeHolder, a plain placeholder written from this program's callers.
package net.minecraft.world.item.crafting;

public class RecipeHolder {
}
