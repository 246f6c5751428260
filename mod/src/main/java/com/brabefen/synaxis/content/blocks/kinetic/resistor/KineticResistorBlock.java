/*
 * Kinetic block whose two shaft ends lie on the FACING axis, with FACING and placement inherited
 * from DirectionalKineticBlock. An empty-handed use on the server opens the settings UI, and
 * neighbour changes refresh the block entity's redstone inputs after the inherited neighbour
 * handling. KineticResistorBlockEntity is created and removed through IBE.
 */
package com.brabefen.synaxis.content.blocks.kinetic.resistor;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.foundation.block.IBE;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.ui.ldlib.NetworkBlockEntityBlockUi;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Split shaft along FACING. Rotation enters through the FACING side and leaves through the
 * opposite side scaled by the block entity's ratio. Using it empty-handed opens the settings UI.
 */
public class KineticResistorBlock extends DirectionalKineticBlock implements IBE<KineticResistorBlockEntity>, NetworkBlockEntityBlockUi {

    public KineticResistorBlock(BlockBehaviour.Properties properties) {
        // No state setup is done here: FACING and its default come from DirectionalKineticBlock.
        super(properties);
    }

    /**
     * Example: with FACING NORTH, the NORTH and SOUTH faces return true and EAST, WEST, UP and
     * DOWN return false, so only shafts on the z axis connect.
     */
    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // A shaft sticks out at both ends of the FACING axis.
        return face.getAxis() == state.getValue(FACING).getAxis();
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
        // Without a NetworkBlockEntityAccess block entity or a ServerPlayer, this returns PASS so
        // other interactions can take the use.
        if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity && player instanceof ServerPlayer serverPlayer) {
            blockEntity.openSettings(serverPlayer);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        // The inherited neighbour handling runs first, and the redstone refresh comes after it.
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // Feeds the ratio's redstone slot from the direct neighbour signals.
        if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity) {
            blockEntity.redstone().refreshDirectInputs();
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // IBE.onRemove drops the block entity when the block is replaced by a different one;
        // movedByPiston is not passed on.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<KineticResistorBlockEntity> getBlockEntityClass() {
        return KineticResistorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends KineticResistorBlockEntity> getBlockEntityType() {
        // Read from the registry holder at call time, so this is only valid once block entities
        // are registered.
        return SynaxisBlockEntities.KINETIC_RESISTOR.get();
    }
}
