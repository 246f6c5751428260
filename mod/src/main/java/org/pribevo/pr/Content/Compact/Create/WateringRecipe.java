package org.pribevo.pr.Content.Compact.Create;

import com.simibubi.create.content.processing.recipe.ProcessingRecipeParams;
import com.simibubi.create.content.processing.recipe.StandardProcessingRecipe;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

/**
 * A spout pours fluid onto a block: like Create's filling, the one item ingredient names the
 * target block (by its item), the one fluid ingredient the fluid and amount, and the first result
 * the block it becomes.
 */
public class WateringRecipe extends StandardProcessingRecipe<SingleRecipeInput> {
    public WateringRecipe(ProcessingRecipeParams params) {
        super(RecipeTypes.WATERING, params);
    }

    public boolean testTargetBlock(BlockState state) {
        return ingredients.get(0).test(new ItemStack(state.getBlock()));
    }

    public SizedFluidIngredient getRequiredFluid() {
        if (fluidIngredients.isEmpty()) throw new IllegalStateException("Watering recipe has no fluid ingredient");
        return fluidIngredients.get(0);
    }
}
