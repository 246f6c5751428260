/*
 * Builds the watering spout behaviour through the mod's own registration path and checks how it
 * picks a recipe. RecipeTypes.register hooks a fresh mod bus, and the two RegisterEvent posts fill
 * the serializer and recipe-type registries before Create's behaviour map is read. Three recipes
 * are then added to a level holding a dirt-like block. fillBlock runs first in simulation, which
 * must leave the block alone, and then for real, which swaps the block for the chosen recipe's
 * result.
 */
package org.pribevo.pr.Content.Compact.Create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.simibubi.create.api.behaviour.spouting.BlockSpoutingBehaviour;
import com.simibubi.create.content.processing.recipe.ProcessingOutput;
import com.simibubi.create.content.processing.recipe.ProcessingRecipeParams;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;
import net.neoforged.neoforge.registries.GameRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.junit.jupiter.api.Test;

/** The spout behaviour c6c:watering, as RecipeTypes.register hands it to Create, with c6c:watering recipes in the level. */
class WateringBehaviourTest {
    /**
     * Makes a fresh block and builds a BlockItem for it. Only the block is returned, and the item
     * reference is dropped.
     */
    static Block blockWithItem() {
        Block block = new Block(BlockBehaviour.Properties.of());
        new BlockItem(block, new Item.Properties());
        return block;
    }

    /**
     * Each recipe has exactly one block ingredient, one sized fluid ingredient and one output with
     * chance 1, stored under the c6c namespace. The order of calls decides which of two matching
     * recipes the behaviour finds first.
     */
    static void addRecipe(Level level, String id, Block target, Fluid fluid, int amount, Block result) {
        WateringRecipe recipe = new WateringRecipe(new ProcessingRecipeParams(List.of(Ingredient.of(target)),
                List.of(SizedFluidIngredient.of(fluid, amount)), List.of(new ProcessingOutput(new ItemStack(result), 1f))));
        level.getRecipeManager().add(new RecipeHolder<>(ResourceLocation.parse("c6c:" + id), recipe));
    }

    @Test
    void firstRecipeMatchingBlockAndFluidGivesItsAmountAndBlock() {
        IEventBus modBus = BusBuilder.builder().build();
        RecipeTypes.register(modBus);
        modBus.post(new RegisterEvent(Registries.RECIPE_SERIALIZER, GameRegistries.get(Registries.RECIPE_SERIALIZER)));
        modBus.post(new RegisterEvent(Registries.RECIPE_TYPE, GameRegistries.get(Registries.RECIPE_TYPE)));
        BlockSpoutingBehaviour watering = BlockSpoutingBehaviour.REGISTERED.get(ResourceLocation.parse("c6c:watering"));
        // assertSame checks that the entry in Create's map is the very WateringBehaviour.INSTANCE,
        // not an equal copy.
        assertSame(WateringBehaviour.INSTANCE, watering);

        Block dirt = blockWithItem(), moss = blockWithItem(), mud = blockWithItem(), other = blockWithItem();
        Level level = new Level(Level.OVERWORLD, false);
        addRecipe(level, "lava_dirt", dirt, Fluids.LAVA, 100, other);
        // Both moss and mud take dirt and water. Moss is added first, so it is the one expected to
        // win with 1000 mB in the tank.
        addRecipe(level, "moss", dirt, Fluids.WATER, 250, moss);
        addRecipe(level, "mud", dirt, Fluids.WATER, 500, mud);
        BlockPos pos = new BlockPos(0, 64, 0);
        level.setBlockAndUpdate(pos, dirt.defaultBlockState());

        // The spout argument is null in every call, so neither the simulated nor the real path may
        // depend on it.
        assertEquals(250, watering.fillBlock(level, pos, null, new FluidStack(Fluids.WATER, 1000), true), "the recipe's amount, not the tank's");
        assertSame(dirt, level.getBlockState(pos).getBlock(), "simulating changes nothing");
        // 200 mB is below both water recipes' 250 and 500, and the lava recipe does not match
        // water, so the result is 0.
        assertEquals(0, watering.fillBlock(level, pos, null, new FluidStack(Fluids.WATER, 200), true), "too little fluid");
        assertEquals(100, watering.fillBlock(level, pos, null, new FluidStack(Fluids.LAVA, 1000), true));

        assertEquals(250, watering.fillBlock(level, pos, null, new FluidStack(Fluids.WATER, 1000), false));
        assertSame(moss, level.getBlockState(pos).getBlock(), "the first result's block replaces the target");
        assertEquals(0, watering.fillBlock(level, pos, null, new FluidStack(Fluids.WATER, 1000), false), "no recipe for the new block");
    }
}
