/*
 * Lets a Create spout act on the block at a given position by using watering recipes. fillBlock
 * looks up the first watering recipe whose target accepts the block state and whose fluid
 * ingredient accepts the spout's fluid. It returns that ingredient's amount as the fluid used.
 * Only a non-simulated call rolls the recipe's results and may replace the block. The public
 * boolean overload checks the block alone and ignores the fluid.
 */
package org.pribevo.pr.Content.Compact.Create;

import com.simibubi.create.api.behaviour.spouting.BlockSpoutingBehaviour;
import com.simibubi.create.content.fluids.spout.SpoutBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

public enum WateringBehaviour implements BlockSpoutingBehaviour {
    INSTANCE;

    /**
     * Scans every watering recipe and returns true as soon as one accepts the block state,
     * whatever fluid is on offer.
     */
    public static boolean getRecipe(Level level, BlockState state){
        boolean result = false;
        for (RecipeHolder<?> holder : level.getRecipeManager().getAllRecipesFor(RecipeTypes.WATERING.getType())){
            WateringRecipe recipe = (WateringRecipe) holder.value();
            if (recipe.testTargetBlock(state)){
               result = true;
               break;
            }
        }
        return result;
    }
    /**
     * The first recipe, in recipe manager order, that matches both the block and the fluid wins.
     * Returns null when none matches, which fillBlock turns into 0 fluid used.
     */
    private static WateringRecipe getRecipe(Level level, FluidStack availableFluid, BlockState state){
        for (RecipeHolder<?> holder : level.getRecipeManager().getAllRecipesFor(RecipeTypes.WATERING.getType())){
        WateringRecipe recipe = (WateringRecipe) holder.value();
            if (recipe.testTargetBlock(state)){
                SizedFluidIngredient fluid = recipe.getRequiredFluid();
                if (fluid.test(availableFluid)){
                    return recipe;
                }
            }
        }

        return null;
    }

    @Override
    public int fillBlock(Level level, BlockPos pos, SpoutBlockEntity blockEntity, FluidStack availableFluid, boolean simulate) {
        Fluid fluid = availableFluid.getFluid();
        if (fluid == null){return 0;}

        BlockState state = level.getBlockState(pos);

        WateringRecipe recipe = getRecipe(level, availableFluid, state);

        if (recipe == null){return 0;}

        SizedFluidIngredient fluidIngredient = recipe.getRequiredFluid();
        boolean valid = fluidIngredient.test(availableFluid);

        if (!valid){return 0;}

        if (!simulate){
            List<ItemStack> list = recipe.rollResults(level.getRandom());
            // An empty roll uses no fluid and leaves the block alone. A simulated call never
            // rolls, so it can report an amount here where the real call reports 0.
            if (list.isEmpty()){return 0;}

            ItemStack result = list.get(0);

            // the first result replaces the target block when it is a block item
            Item item = result.getItem();
            if (item instanceof BlockItem blockItem) {
                Block block = blockItem.getBlock();
                level.setBlockAndUpdate(pos,block.defaultBlockState());
            }
        }
        // Reports the ingredient's full amount, not the amount available. A first result that is
        // not a BlockItem still reports this amount, even though no block is placed.
        return fluidIngredient.amount();
    }
}
