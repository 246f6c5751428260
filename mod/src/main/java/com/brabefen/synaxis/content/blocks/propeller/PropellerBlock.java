/*
 * Block side of the propeller hub: placement sets FACING from the clicked face, which decides
 * where the blade block sits. An empty-handed use on the server opens the block entity's settings,
 * and neighbour changes refresh its redstone inputs. PropellerBlockEntity is created and removed
 * through Create's IBE helpers.
 */
package com.brabefen.synaxis.content.blocks.propeller;

import com.simibubi.create.foundation.block.IBE;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.ui.ldlib.NetworkBlockEntityBlockUi;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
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
 * Directional propeller hub. Its blade is the block in front of it, at FACING. Using it
 * empty-handed opens the settings UI.
 */
public class PropellerBlock extends Block implements IBE<PropellerBlockEntity>, NetworkBlockEntityBlockUi {

    public PropellerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING exists on the state because createBlockStateDefinition adds it before this line;
        // NORTH is only the default that placement replaces.
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH));
    }

    /**
     * Example: a hub placed on top of a block gets FACING UP, so its blade position is the block
     * above, on the side away from the surface.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces away from the surface it was placed on.
        return defaultBlockState().setValue(BlockStateProperties.FACING, context.getClickedFace());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this add, setting FACING in the constructor or at placement would fail because
        // the state would lack the property.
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
        // The client only reports the use as handled; the UI is opened on the server.
        if (level.isClientSide())
            return InteractionResult.SUCCESS;
        // The UI opens only for a NetworkBlockEntityAccess block entity and a ServerPlayer; any
        // other case returns PASS so the use can go to other handlers.
        if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity && player instanceof ServerPlayer serverPlayer) {
            blockEntity.openSettings(serverPlayer);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        // The inherited neighbour handling runs before the redstone refresh below.
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // Feeds the redstone slots of the block entity from the direct neighbour signals.
        if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity) {
            blockEntity.redstone().refreshDirectInputs();
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // IBE.onRemove drops the block entity when the block is swapped for a different one;
        // movedByPiston is not passed on.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<PropellerBlockEntity> getBlockEntityClass() {
        return PropellerBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends PropellerBlockEntity> getBlockEntityType() {
        // Resolved from the registry holder on each call, so this works only after block entity
        // registration.
        return SynaxisBlockEntities.PROPELLER.get();
    }
}
