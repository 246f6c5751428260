// Stand-in for Create's com.simibubi.create.content.processing.recipe.StandardProcessingRecipe: a plain replacement written from this program's callers.
package com.simibubi.create.content.processing.recipe;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.simibubi.create.foundation.recipe.IRecipeTypeInfo;

import java.util.List;

import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

/** A processing recipe made only from the standard parts. */
public abstract class StandardProcessingRecipe<I extends RecipeInput> extends ProcessingRecipe<I, ProcessingRecipeParams> {
    public StandardProcessingRecipe(IRecipeTypeInfo typeInfo, ProcessingRecipeParams params) {
        super(typeInfo, params);
    }

    @FunctionalInterface
    public interface Factory<R extends StandardProcessingRecipe<?>> {
        R create(ProcessingRecipeParams params);
    }

    /**
     * The serializer of such a recipe kind; it builds recipes through the factory. A recipe file
     * holds "ingredients", "fluid_ingredients" (each absent means none) and "results".
     */
    public static class Serializer<R extends StandardProcessingRecipe<?>> implements RecipeSerializer<R> {
        private final Factory<R> factory;
        private final MapCodec<R> codec;

        public Serializer(Factory<R> factory) {
            this.factory = factory;
            this.codec = RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Ingredient.CODEC.listOf().optionalFieldOf("ingredients", List.of()).forGetter(recipe -> recipe.ingredients),
                    SizedFluidIngredient.CODEC.listOf().optionalFieldOf("fluid_ingredients", List.of()).forGetter(recipe -> recipe.fluidIngredients),
                    ProcessingOutput.CODEC.listOf().fieldOf("results").forGetter(recipe -> recipe.results)
            ).apply(instance, (ingredients, fluidIngredients, results) -> factory.create(new ProcessingRecipeParams(ingredients, fluidIngredients, results))));
        }

        @Override
        public MapCodec<R> codec() {
            return codec;
        }

        public Factory<R> getFactory() {
            return factory;
        }
    }
}
