// Stand-in for Create's com.simibubi.create.content.processing.recipe.ProcessingRecipeParams: a plain replacement written from this program's callers.
package com.simibubi.create.content.processing.recipe;

import java.util.List;

import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

/** The parts a processing recipe is made of: item and fluid ingredients and results. */
public class ProcessingRecipeParams {
    protected final List<Ingredient> ingredients;
    protected final List<SizedFluidIngredient> fluidIngredients;
    protected final List<ProcessingOutput> results;

    public ProcessingRecipeParams(List<Ingredient> ingredients, List<SizedFluidIngredient> fluidIngredients, List<ProcessingOutput> results) {
        this.ingredients = List.copyOf(ingredients);
        this.fluidIngredients = List.copyOf(fluidIngredients);
        this.results = List.copyOf(results);
    }
}
