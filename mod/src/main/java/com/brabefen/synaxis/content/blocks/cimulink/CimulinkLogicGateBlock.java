/*
 * Adds a GATE state property to the endpoint block and starts every default and newly placed block
 * as AND, while withGate lets callers swap the gate on an existing state. The nested DataGenerator
 * emits one blockstate variant per facing and gate pair. Each variant picks a model by the gate's
 * serialized name and rotates it to the facing.
 */
package com.brabefen.synaxis.content.blocks.cimulink;

import com.tterrag.registrate.providers.DataGenContext;
import com.tterrag.registrate.providers.RegistrateBlockstateProvider;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LogicGateMode;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.neoforged.neoforge.client.model.generators.ConfiguredModel;
import net.neoforged.neoforge.client.model.generators.ModelFile;

public class CimulinkLogicGateBlock extends CimulinkEndpointBlock {
    public static final EnumProperty<LogicGateMode> GATE = EnumProperty.create("gate", LogicGateMode.class);

    public CimulinkLogicGateBlock(BlockBehaviour.Properties properties, CimulinkEndpointBlockKind kind) {
        super(properties, kind);
        // The property must already be registered in createBlockStateDefinition, otherwise setting
        // GATE here would fail.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(GATE, LogicGateMode.AND));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Keeps whatever the superclass chose, such as facing, but always resets the gate to AND.
        return super.getStateForPlacement(context).setValue(GATE, LogicGateMode.AND);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The superclass registers its own properties, including FACING, and GATE is appended
        // after them.
        builder.add(GATE);
    }

    public static BlockState withGate(BlockState state, LogicGateMode gate) {
        // A null state, or a state from a block without GATE, comes back unchanged; a null gate
        // falls back to AND.
        return state == null || !state.hasProperty(GATE) ? state : state.setValue(GATE, gate == null ? LogicGateMode.AND : gate);
    }

    public static final class DataGenerator {
        private DataGenerator() {}

        public static void generate(DataGenContext<Block, CimulinkLogicGateBlock> context, RegistrateBlockstateProvider provider) {
            provider.getVariantBuilder(context.getEntry()).forAllStates(state -> {
                Direction direction = state.getValue(FACING);
                LogicGateMode gate = state.getValue(GATE);
                // The model path is block/<entry name>/<gate serialized name>, so each gate mode
                // needs its own model file.
                ModelFile model = provider.models().getExistingFile(provider.modLoc(
                    "block/" + context.getName() + "/" + gate.getSerializedName()));
                return ConfiguredModel.builder()
                    .modelFile(model)
                    .rotationX(xRotation(direction))
                    .rotationY(yRotation(direction))
                    .build();
            });
        }

        private static int xRotation(Direction direction) {
            // DOWN flips the model upside down, UP leaves it as is, and every horizontal facing
            // tips it 90 degrees onto its side.
            return direction == Direction.DOWN ? 180 : direction == Direction.UP ? 0 : 90;
        }

        private static int yRotation(Direction direction) {
            // Vertical facings get no yaw; for example NORTH (toYRot 180) gives (180+180)%360 = 0,
            // SOUTH gives 180 and EAST (270) gives 90.
            return direction.getAxis().isVertical() ? 0 : ((int) direction.toYRot() + 180) % 360;
        }
    }
}
