// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: a plain replacement written from this program's callers.
package net.minecraft.world.item.crafting;

/** A recipe over an input of type T. */
public interface Recipe<T> {
    RecipeType<?> getType();
}
