// Stand-in for Create's com.simibubi.create.content.processing.recipe.ProcessingRecipe: a plain replacement written from this program's callers.
package com.simibubi.create.content.processing.recipe;

import com.simibubi.create.foundation.recipe.IRecipeTypeInfo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

/** A Create machine recipe: ingredients, fluid ingredients and results rolled by chance. */
public abstract class ProcessingRecipe<I extends RecipeInput, P extends ProcessingRecipeParams> implements Recipe<I> {
    protected final IRecipeTypeInfo typeInfo;
    protected final List<Ingredient> ingredients;
    protected final List<SizedFluidIngredient> fluidIngredients;
    protected final List<ProcessingOutput> results;

    public ProcessingRecipe(IRecipeTypeInfo typeInfo, P params) {
        this.typeInfo = typeInfo;
        this.ingredients = params.ingredients;
        this.fluidIngredients = params.fluidIngredients;
        this.results = params.results;
    }

    public List<ProcessingOutput> getRollableResults() {
        return results;
    }

    /** Each result rolled once; results that come out empty are left out. */
    public List<ItemStack> rollResults(RandomSource random) {
        List<ItemStack> rolled = new ArrayList<>();
        for (ProcessingOutput output : getRollableResults()) {
            ItemStack stack = output.rollOutput(random);
            if (!stack.isEmpty()) {
                rolled.add(stack);
            }
        }
        return rolled;
    }

    @Override
    public RecipeType<?> getType() {
        return typeInfo.getType();
    }
}
