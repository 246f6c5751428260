// Stand-in for Minecraft: net.minecraft.stats.RecipeBook, a plain placeholder written from this program's callers.
package net.minecraft.stats;

public class RecipeBook {
}
