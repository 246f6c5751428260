package com.brabefen.synaxis.content.blocks.cimulink;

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
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * One block class for every Cimulink endpoint. The kind handed to the constructor is the only
 * thing that tells the endpoint blocks apart; CimulinkEndpointBlockEntity asks it for its
 * behaviour. Redstone in and out goes through the block entity's configured sides.
 */
public class CimulinkEndpointBlock extends Block implements IBE<CimulinkEndpointBlockEntity>, NetworkBlockEntityBlockUi {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    private final CimulinkEndpointBlockKind kind;

    public CimulinkEndpointBlock(BlockBehaviour.Properties properties, CimulinkEndpointBlockKind kind) {
        super(properties);
        this.kind = kind;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    public CimulinkEndpointBlockKind kind() {
        return kind;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces away from the surface it was placed on.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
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
        if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess endpoint && player instanceof ServerPlayer serverPlayer) {
            endpoint.openSettings(serverPlayer);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // The block entity resamples only when the neighbour sits on one of its input sides.
        withBlockEntityDo(level, pos, endpoint -> endpoint.refreshCimulinkRedstoneInputFromNeighbor(neighborPos));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Broken or replaced by another block: the endpoint leaves the graph for good, so its links
        // are dropped instead of waiting for it to load again. A block moved away (onto a
        // contraption or body) keeps its id and links.
        if (!state.is(newState.getBlock()) && !movedByPiston) {
            withBlockEntityDo(level, pos, CimulinkEndpointBlockEntity::tombstoneEndpoint);
        }
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // direction points from the asking neighbour towards this block, so the face it touches is
        // the opposite one.
        if (level.getBlockEntity(pos) instanceof CimulinkEndpointBlockEntity endpoint && endpoint.isCimulinkRedstoneSource()) {
            return endpoint.cimulinkRedstoneSignal(direction.getOpposite());
        }
        return 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return getSignal(state, level, pos, direction);
    }

    @Override
    public Class<CimulinkEndpointBlockEntity> getBlockEntityClass() {
        return CimulinkEndpointBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends CimulinkEndpointBlockEntity> getBlockEntityType() {
        return SynaxisBlockEntities.CIMULINK_ENDPOINT.get();
    }
}
