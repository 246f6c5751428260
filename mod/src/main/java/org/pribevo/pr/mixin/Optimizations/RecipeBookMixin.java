/*
 * Makes the recipe book report every recipe as known: the holder overload returns true for any
 * non-null holder, and the id overload returns true for every id.
 */
package org.pribevo.pr.mixin.Optimizations;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.RecipeBook;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(value = RecipeBook.class, remap = false)
public abstract class RecipeBookMixin {

    @Overwrite
    public boolean contains(@Nullable RecipeHolder<?> recipeHolder){
        return recipeHolder != null;
    }

    @Overwrite
    public boolean contains(@NotNull ResourceLocation resourceLocation) {
        return true;
    }
}
