// Stand-in for Minecraft's net.minecraft.stats.RecipeBook: a plain replacement written from this program's callers.
package net.minecraft.stats;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

/** The recipes a player knows, by id. */
public class RecipeBook {
    protected final Set<ResourceLocation> known = new HashSet<>();

    public void add(ResourceLocation id) {
        known.add(id);
    }

    public void remove(ResourceLocation id) {
        known.remove(id);
    }

    public boolean contains(ResourceLocation id) {
        return known.contains(id);
    }

    public boolean contains(RecipeHolder<?> recipe) {
        return recipe != null && contains(recipe.id());
    }
}
