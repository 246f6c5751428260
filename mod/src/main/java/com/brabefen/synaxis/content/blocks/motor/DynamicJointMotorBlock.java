package com.brabefen.synaxis.content.blocks.motor;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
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
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.client.model.generators.ConfiguredModel;
import net.neoforged.neoforge.client.model.generators.ModelFile;

/**
 * Joint motor whose FACING is the assembly direction and whose motor axis lies across it:
 * AXIS_ALONG_FIRST_COORDINATE picks which of the two perpendicular axes, and the wrench switches
 * between them. Using it empty-handed opens the settings UI.
 */
public class DynamicJointMotorBlock extends Block implements IBE<DynamicJointMotorBlockEntity>, IWrenchable, NetworkBlockEntityBlockUi {

    /**
     * Has the name OnPhysicsBodyBlockEntity looks up, so the block entity's left direction and
     * motorDirection agree.
     */
    public static final BooleanProperty AXIS_ALONG_FIRST_COORDINATE = BooleanProperty.create("axis_along_first_coordinate");

    public DynamicJointMotorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.NORTH)
                .setValue(AXIS_ALONG_FIRST_COORDINATE, true));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces away from the surface it was placed on.
        return defaultBlockState().setValue(BlockStateProperties.FACING, context.getClickedFace());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.FACING, AXIS_ALONG_FIRST_COORDINATE);
        super.createBlockStateDefinition(builder);
    }

    /**
     * The motor direction for a state: the axis across FACING that AXIS_ALONG_FIRST_COORDINATE
     * picks, e.g. WEST for a motor facing NORTH with the flag set, UP without it.
     */
    public static Direction motorDirection(BlockState state) {
        boolean alignFirst = state.getValue(AXIS_ALONG_FIRST_COORDINATE);
        return switch (state.getValue(BlockStateProperties.FACING)) {
            case SOUTH, NORTH -> alignFirst ? Direction.WEST : Direction.UP;
            case EAST -> alignFirst ? Direction.UP : Direction.SOUTH;
            case WEST -> alignFirst ? Direction.UP : Direction.NORTH;
            case UP, DOWN -> alignFirst ? Direction.WEST : Direction.NORTH;
        };
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        if (context.getLevel().isClientSide())
            return InteractionResult.SUCCESS;
        // Switches the motor to the other axis across FACING.
        context.getLevel().setBlock(context.getClickedPos(), state.cycle(AXIS_ALONG_FIRST_COORDINATE), 3);
        return InteractionResult.SUCCESS;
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
        if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity && player instanceof ServerPlayer serverPlayer) {
            blockEntity.openSettings(serverPlayer);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // Feeds the redstone slots of the block entity from the direct neighbour signals.
        if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity) {
            blockEntity.redstone().refreshDirectInputs();
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<DynamicJointMotorBlockEntity> getBlockEntityClass() {
        return DynamicJointMotorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends DynamicJointMotorBlockEntity> getBlockEntityType() {
        return SynaxisBlockEntities.DYNAMIC_JOINT_MOTOR.get();
    }

    public static final class DynamicJointMotorDataGenerator {
        private DynamicJointMotorDataGenerator() {}

        public static void generate(
                DataGenContext<Block, DynamicJointMotorBlock> context,
                RegistrateBlockstateProvider provider
        ) {
            // Rotations cannot roll a model about its facing, so each motor axis has its own model:
            // block/<name>/block with the flag set, block/<name>/block_second_axis without it.
            ModelFile first = provider.models().getExistingFile(provider.modLoc("block/" + context.getName() + "/block"));
            ModelFile second = provider.models().getExistingFile(provider.modLoc("block/" + context.getName() + "/block_second_axis"));
            provider.getVariantBuilder(context.getEntry()).forAllStates(state -> {
                Direction facing = state.getValue(BlockStateProperties.FACING);
                return ConfiguredModel.builder()
                        .modelFile(state.getValue(AXIS_ALONG_FIRST_COORDINATE) ? first : second)
                        .rotationX(facing == Direction.DOWN ? 180 : facing == Direction.UP ? 0 : 90)
                        .rotationY(facing.getAxis().isVertical() ? 0 : ((int) facing.toYRot() + 180) % 360)
                        .build();
            });
        }
    }
}
