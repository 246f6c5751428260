// Stand-in for Create's com.simibubi.create.foundation.recipe.IRecipeTypeInfo: a plain replacement written from this program's callers.
package com.simibubi.create.foundation.recipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

/** A registered recipe kind: its id, serializer and recipe type. */
public interface IRecipeTypeInfo {
    ResourceLocation getId();

    <T extends RecipeSerializer<?>> T getSerializer();

    <I extends RecipeInput, R extends Recipe<I>> RecipeType<R> getType();
}
