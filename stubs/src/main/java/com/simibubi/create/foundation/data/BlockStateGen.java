// Stand-in for Create's com.simibubi.create.foundation.data.BlockStateGen: a plain replacement written from this program's callers.
package com.simibubi.create.foundation.data;

import com.tterrag.registrate.providers.DataGenContext;
import com.tterrag.registrate.providers.RegistrateBlockstateProvider;
import com.tterrag.registrate.util.nullness.NonNullBiConsumer;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.client.model.generators.ConfiguredModel;
import net.neoforged.neoforge.client.model.generators.ModelFile;

/** Blockstate generators shared by many blocks. */
public final class BlockStateGen {
    private BlockStateGen() {
    }

    /**
     * One model for every FACING, turned to face it. With customItem the model is
     * "block/<name>/block", otherwise "block/<name>".
     */
    public static <T extends Block> NonNullBiConsumer<DataGenContext<Block, T>, RegistrateBlockstateProvider> directionalBlockProvider(
            boolean customItem) {
        return (context, provider) -> {
            String path = customItem ? "block/" + context.getName() + "/block" : "block/" + context.getName();
            ModelFile model = provider.models().getExistingFile(provider.modLoc(path));
            provider.getVariantBuilder(context.getEntry()).forAllStates(state -> {
                Direction facing = state.getValue(BlockStateProperties.FACING);
                return ConfiguredModel.builder()
                        .modelFile(model)
                        .rotationX(facing == Direction.DOWN ? 180 : facing == Direction.UP ? 0 : 90)
                        .rotationY(facing.getAxis().isVertical() ? 0 : ((int) facing.toYRot() + 180) % 360)
                        .build();
            });
        };
    }
}
