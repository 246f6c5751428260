/*
 * Places a directional camera block and routes redstone output and player clicks to its block
 * entity. Placement faces the clicked face, and sneaking flips that to its opposite. Each side's
 * redstone strength is read from the CameraBlockEntity at the position. An empty-hand click does
 * one of two things. On the server, sneaking opens the block entity's settings. Otherwise the
 * client asks the server for a camera session, and the server binds the player to this camera and
 * sends an acknowledgement. The block-entity class and registered type link the block to
 * CameraBlockEntity.
 */
package com.brabefen.synaxis.content.blocks.camera;

import com.simibubi.create.AllShapes;
import com.simibubi.create.foundation.block.IBE;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.camera.CameraSessionManager;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.ui.ldlib.NetworkBlockEntityBlockUi;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;

public class CameraBlock extends Block implements IBE<CameraBlockEntity>, NetworkBlockEntityBlockUi {
    public static final String ID = "camera";

    public CameraBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face points away from the block the player clicked, so the camera faces
        // outward from it. Clicking the top of a block gives UP, and sneaking turns that into
        // DOWN.
        Direction facing = context.getClickedFace();
        if (context.getPlayer() != null && context.getPlayer().isShiftKeyDown()) {
            facing = facing.getOpposite();
        }
        // FACING must be registered in createBlockStateDefinition, or setValue here would throw.
        return defaultBlockState().setValue(BlockStateProperties.FACING, facing);
    }

    @Override
    protected @NotNull VoxelShape getShape(
            BlockState state,
            @NotNull BlockGetter level,
            @NotNull BlockPos pos,
            @NotNull CollisionContext context
    ) {
        // The shape depends only on the facing's axis, so opposite facings such as NORTH and SOUTH
        // get the same box.
        return AllShapes.SMALL_GEAR.get(state.getValue(BlockStateProperties.FACING).getAxis());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Registering FACING here is what lets placement set it and getShape read it.
        builder.add(BlockStateProperties.FACING);
        super.createBlockStateDefinition(builder);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // The block always reports itself as a signal source, so neighbours ask getSignal even
        // when every side would give 0.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Output strength comes from the block entity for each side. The direction points from the
        // asking neighbour towards the camera, so the camera's side is its opposite. With no camera
        // entity at this position, the block emits 0.
        if (level.getBlockEntity(pos) instanceof CameraBlockEntity camera) {
            return camera.redstoneSignal(direction.getOpposite());
        }
        return 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Strong power on each side equals the weak signal on that side, so a block the camera
        // touches is powered at the camera's output on that face.
        return getSignal(state, level, pos, direction);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hitResult
    ) {
        // Only the main hand is checked. If it holds an item, the result is PASS so the item's own
        // use can run.
        boolean emptyHand = player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty();
        if (!emptyHand) {
            return InteractionResult.PASS;
        }
        // The client returns SUCCESS whether or not the player sneaks. Only a non-sneaking click
        // sends the session request, and the sneaking case is handled by the server branch below.
        if (level.isClientSide()) {
            if (!player.isShiftKeyDown()) {
                SynaxisPackets.requestCameraSession(pos);
            }
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Sneaking with an empty hand opens settings, but only if the block entity implements
            // NetworkBlockEntityAccess. Otherwise the result is PASS.
            if (player.isShiftKeyDown()) {
                if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity) {
                    blockEntity.openSettings(serverPlayer);
                    return InteractionResult.CONSUME;
                }
                return InteractionResult.PASS;
            }
            // The session binds the player's UUID to this camera's level and position. The
            // acknowledgement reports success with an empty message, and it is sent only when a
            // CameraBlockEntity is present.
            if (level.getBlockEntity(pos) instanceof CameraBlockEntity) {
                CameraSessionManager.bind(serverPlayer.getUUID(), WorldBlockPos.of(level, pos));
                SynaxisPackets.sendCameraSessionAck(serverPlayer, pos, true, "");
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }
        // Reached only on the server when the player is not a ServerPlayer.
        return InteractionResult.PASS;
    }

    @Override
    public Class<CameraBlockEntity> getBlockEntityClass() {
        return CameraBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends CameraBlockEntity> getBlockEntityType() {
        // The registry entry is resolved on each call rather than stored in a field.
        return SynaxisBlockEntities.CAMERA.get();
    }

}
