package com.brabefen.synaxis.content.blocks.flap;

import com.simibubi.create.content.contraptions.bearing.BearingBlock;
import com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock;
import com.simibubi.create.foundation.block.IBE;
import com.tterrag.registrate.providers.DataGenContext;
import com.tterrag.registrate.providers.RegistrateBlockstateProvider;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.ui.ldlib.NetworkBlockEntityBlockUi;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.client.model.generators.ConfiguredModel;
import net.neoforged.neoforge.client.model.generators.ModelFile;

/**
 * Bearing that swings a wing contraption about FACING and tilts it about a second axis across
 * FACING, which AXIS_ALONG_FIRST_COORDINATE picks (see CompactFlapBlockEntity.leftDirection). Using
 * it with a block in the main hand makes that block the wing's render material; using it otherwise
 * opens the settings UI.
 */
public class CompactFlapBlock extends BearingBlock implements IBE<CompactFlapBlockEntity>, NetworkBlockEntityBlockUi {
    public CompactFlapBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE, true));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // As in Create's axis blocks: a horizontal flap tilts about the horizontal axis across it,
        // and an upright one about the axis the player looks along.
        BlockState state = super.getStateForPlacement(context);
        Direction.Axis facingAxis = state.getValue(FACING).getAxis();
        boolean alongFirst = facingAxis.isHorizontal()
                ? facingAxis == Direction.Axis.Z
                : context.getHorizontalDirection().getAxis() == Direction.Axis.X;
        return state.setValue(DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE, alongFirst);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE);
        super.createBlockStateDefinition(builder);
    }

    /**
     * The side of the flap that counts as up: the top of the block model (UP for a horizontal
     * flap, SOUTH facing up, NORTH facing down) unless that lies on the tilt axis, in which case the
     * model top turned a quarter about FACING.
     */
    public static Direction getVerticalAxis(BlockState state) {
        Direction modelTop = modelTop(state);
        return modelTop.getAxis() == tiltAxis(state) ? modelTop.getClockWise(state.getValue(FACING).getAxis()) : modelTop;
    }

    /**
     * How far, in blocks along getVerticalAxis, the renderer shifts the controller top and the
     * material plate. The block's models already place the top, so no state shifts it.
     */
    public static double getVerticalOffset(BlockState state) {
        return 0.0D;
    }

    /**
     * Where the blockstate rotations below carry the model's south side: up for every horizontal
     * facing.
     */
    private static Direction modelTop(BlockState state) {
        Direction facing = state.getValue(FACING);
        return facing.getAxis().isHorizontal() ? Direction.UP : facing == Direction.UP ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Of the two axes across FACING, in X, Y, Z order, the first when AXIS_ALONG_FIRST_COORDINATE
     * is set, else the second.
     */
    private static Direction.Axis tiltAxis(BlockState state) {
        Direction.Axis facingAxis = state.getValue(FACING).getAxis();
        boolean first = state.getValue(DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE);
        Direction.Axis[] across = facingAxis == Direction.Axis.X ? new Direction.Axis[]{Direction.Axis.Y, Direction.Axis.Z}
                : facingAxis == Direction.Axis.Y ? new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Z}
                : new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Y};
        return across[first ? 0 : 1];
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
        // The held block is only shown on the wing; the stack is not used up.
        if (player.getItemInHand(InteractionHand.MAIN_HAND).getItem() instanceof BlockItem blockItem
                && level.getBlockEntity(pos) instanceof CompactFlapBlockEntity flap) {
            flap.setRenderMaterial(blockItem.getBlock().defaultBlockState());
            return InteractionResult.CONSUME;
        }
        if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity && player instanceof ServerPlayer serverPlayer) {
            blockEntity.openSettings(serverPlayer);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // Feeds the angle, tilt and offset redstone slots from the direct neighbour signals.
        if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity) {
            blockEntity.redstone().refreshDirectInputs();
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Destroying the block entity disassembles the wing.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<CompactFlapBlockEntity> getBlockEntityClass() {
        return CompactFlapBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends CompactFlapBlockEntity> getBlockEntityType() {
        return SynaxisBlockEntities.COMPACT_FLAP.get();
    }

    public static final class CompactFlapDataGenerator {
        private CompactFlapDataGenerator() {}

        public static void generate(
                DataGenContext<Block, CompactFlapBlock> context,
                RegistrateBlockstateProvider provider
        ) {
            // The static base only turns with FACING; the top part and the material plate are drawn
            // by CompactFlapRenderer.
            ModelFile model = provider.models().getExistingFile(provider.modLoc("block/" + context.getName() + "/block"));
            provider.getVariantBuilder(context.getEntry()).forAllStates(state -> {
                Direction facing = state.getValue(FACING);
                return ConfiguredModel.builder()
                        .modelFile(model)
                        .rotationX(facing == Direction.DOWN ? 180 : facing == Direction.UP ? 0 : 90)
                        .rotationY(facing.getAxis().isVertical() ? 0 : ((int) facing.toYRot() + 180) % 360)
                        .build();
            });
        }
    }
}
