// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType: a plain replacement written from this program's callers.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/** A kind of recipe; types compare by identity. */
public interface RecipeType<T extends Recipe<?>> {
    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return id.toString();
            }
        };
    }
}
