/*
 * Turns Create's seat into a chair with a horizontal facing and a block entity of its own.
 * Placement takes the seat's placement state and turns it toward the player. A plain use seats the
 * player through the seat's sitDown, and a sneaking use opens the block entity's settings on the
 * server. The nested data generator writes the blockstate as one existing model turned by facing.
 */
package com.brabefen.synaxis.content.blocks.controlchair;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.foundation.block.IBE;
import com.tterrag.registrate.providers.DataGenContext;
import com.tterrag.registrate.providers.RegistrateBlockstateProvider;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.ui.ldlib.NetworkBlockEntityBlockUi;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.client.model.generators.ConfiguredModel;
import net.neoforged.neoforge.client.model.generators.ModelFile;

/**
 * A Create seat that faces HORIZONTAL_FACING. The player riding its seat entity is the pilot
 * ControlChairBlockEntity reads; the client input manager checks for this block under the seat.
 * Using it sits the player down, and using it while sneaking opens the settings UI.
 */
public class ControlChairBlock extends SeatBlock implements IBE<ControlChairBlockEntity>, NetworkBlockEntityBlockUi {

    public ControlChairBlock(BlockBehaviour.Properties properties) {
        // GRAY is the dye colour handed to the seat base.
        super(properties, DyeColor.GRAY);
        // HORIZONTAL_FACING can be set because createBlockStateDefinition added it while the super
        // constructor ran.
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    }

    /**
     * A player looking north gets NORTH from getHorizontalDirection, so the chair is placed facing
     * SOUTH.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The chair turns its front to the placing player.
        return super.getStateForPlacement(context)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Added beside the seat's own properties, which super still registers.
        builder.add(BlockStateProperties.HORIZONTAL_FACING);
        super.createBlockStateDefinition(builder);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hitResult
    ) {
        // The client just reports success; seating and the settings UI happen in the server call.
        if (level.isClientSide())
            return InteractionResult.SUCCESS;
        // Sneaking is checked first, so a sneaking player never sits down here; with no settings
        // target the use passes.
        if (player.isShiftKeyDown()) {
            if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity && player instanceof ServerPlayer serverPlayer) {
                blockEntity.openSettings(serverPlayer);
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }
        // One pilot per chair; a player already riding something stays where they are.
        if (isSeatOccupied(level, pos) || player.isPassenger())
            return InteractionResult.PASS;
        // Seating runs only on the server, since the client returned earlier.
        sitDown(level, pos, player);
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Replaces the inherited onRemove with Create's IBE helper for the block entity.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<ControlChairBlockEntity> getBlockEntityClass() {
        return ControlChairBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends ControlChairBlockEntity> getBlockEntityType() {
        // Fetched from the registry holder at call time.
        return SynaxisBlockEntities.CONTROL_CHAIR.get();
    }

    /**
     * Holds only the static generate method; the private constructor keeps it from being
     * instantiated.
     */
    public static final class ControlChairDataGenerator {
        private ControlChairDataGenerator() {}

        public static void generate(
                DataGenContext<Block, ControlChairBlock> context,
                RegistrateBlockstateProvider provider
        ) {
            // One model at block/<name>/block, turned about Y so that NORTH needs no turn.
            ModelFile model = provider.models().getExistingFile(provider.modLoc("block/" + context.getName() + "/block"));
            // Worked values: SOUTH (yRot 0) turns 180, EAST (270) turns (270 + 180) % 360 = 90,
            // and WEST (90) turns 270.
            provider.getVariantBuilder(context.getEntry()).forAllStates(state -> {
                Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
                return ConfiguredModel.builder()
                        .modelFile(model)
                        .rotationY(((int) facing.toYRot() + 180) % 360)
                        .build();
            });
        }
    }
}
