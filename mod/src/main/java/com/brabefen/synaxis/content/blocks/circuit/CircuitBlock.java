package com.brabefen.synaxis.content.blocks.circuit;

import com.simibubi.create.foundation.block.IBE;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.ui.ldlib.NetworkBlockEntityBlockUi;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Directional host of a CircuitBlockEntity, the circuit workbench. Using it with a Cimulink component
 * block in the main hand puts that stack into the workbench inventory; otherwise it opens the
 * workbench UI.
 */
public class CircuitBlock extends Block implements IBE<CircuitBlockEntity>, NetworkBlockEntityBlockUi {

    public CircuitBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces away from the surface it was placed on.
        return defaultBlockState().setValue(BlockStateProperties.FACING, context.getClickedFace());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.FACING);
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
        if (level.isClientSide())
            return InteractionResult.SUCCESS;
        // A held stack goes into the workbench inventory. A stack it refuses (the block entity
        // then says why in its diagnostics) or an empty hand falls through to the UI.
        if (level.getBlockEntity(pos) instanceof CircuitBlockEntity circuit
                && circuit.submitHeldStack(player, InteractionHand.MAIN_HAND)) {
            return InteractionResult.CONSUME;
        }
        if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity && player instanceof ServerPlayer serverPlayer) {
            blockEntity.openSettings(serverPlayer);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Broken or replaced by another block: the circuit endpoint leaves the graph for good. A
        // block moved away (onto a contraption or body) keeps its id and links.
        if (!state.is(newState.getBlock()) && !movedByPiston) {
            withBlockEntityDo(level, pos, CircuitBlockEntity::tombstoneEndpoint);
        }
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<CircuitBlockEntity> getBlockEntityClass() {
        return CircuitBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends CircuitBlockEntity> getBlockEntityType() {
        return SynaxisBlockEntities.CIRCUIT.get();
    }
}
