/*
 * Defines the propeller blade block, which faces the side it was placed on and can show or hide
 * its blades. A wrench toggles the blades on the server. An empty-hand use opens the settings
 * screen of the linked block entity for a server player. The block is tied to
 * `PropellerBladeBlockEntity` through `IBE`. The nested data generator writes a blockstate that
 * reuses one existing model and rotates it from the facing alone.
 */
package com.brabefen.synaxis.content.blocks.propeller;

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

public class PropellerBladeBlock extends Block implements IBE<PropellerBladeBlockEntity>, IWrenchable, NetworkBlockEntityBlockUi {

    public static final String ID = "propeller_blade";
    /**
     * Chooses whether the full blade model or only the centre part is drawn. The renderer reads
     * it, and the wrench flips it.
     */
    public static final BooleanProperty HAS_BLADES = BooleanProperty.create("has_blades");

    public PropellerBladeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // This works because the Block constructor has already called
        // `createBlockStateDefinition`, so both properties exist on the state at this point.
        registerDefaultState(defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.NORTH)
                .setValue(HAS_BLADES, true));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The facing is the clicked face. Clicking the top of a block gives UP. `HAS_BLADES` keeps
        // its default of true.
        return defaultBlockState().setValue(BlockStateProperties.FACING, context.getClickedFace());
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // On the client this reports success without changing anything, so only the server changes
        // the state.
        if (context.getLevel().isClientSide())
            return InteractionResult.SUCCESS;
        // `cycle` flips the boolean. Flag 3 both notifies neighbours and sends the change to
        // clients.
        context.getLevel().setBlock(context.getClickedPos(), state.cycle(HAS_BLADES), 3);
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
        // The settings screen opens only when the block entity supports network access and the
        // player is a server player. In any other case the use falls through with PASS.
        if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess ldlib && player instanceof ServerPlayer serverPlayer) {
            ldlib.openSettings(serverPlayer);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property set in the constructor or in placement must be registered here, or
        // `setValue` would fail.
        builder.add(BlockStateProperties.FACING, HAS_BLADES);
        super.createBlockStateDefinition(builder);
    }

    @Override
    public Class<PropellerBladeBlockEntity> getBlockEntityClass() {
        return PropellerBladeBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends PropellerBladeBlockEntity> getBlockEntityType() {
        return SynaxisBlockEntities.PROPELLER_BLADE.get();
    }

    public static final class PropellerBladeDataGenerator {
        private PropellerBladeDataGenerator() {}

        public static void generate(
                DataGenContext<Block, PropellerBladeBlock> context,
                RegistrateBlockstateProvider provider
        ) {
            // Every state uses the single existing model at `block/<name>/block`. `HAS_BLADES`
            // does not affect the blockstate model, because the blade parts are drawn by the
            // renderer.
            ModelFile model = provider.models().getExistingFile(provider.modLoc("block/" + context.getName() + "/block"));
            provider.getVariantBuilder(context.getEntry()).forAllStates(state -> {
                Direction facing = state.getValue(BlockStateProperties.FACING);
                return ConfiguredModel.builder()
                        .modelFile(model)
                        .rotationX(xRotation(facing))
                        .rotationY(yRotation(facing))
                        .build();
            });
        }

        private static int xRotation(Direction d) {
            // The model points up by default. UP needs no turn, DOWN needs a flip of 180, and
            // every horizontal facing tips it over by 90.
            return d == Direction.DOWN ? 180 : d == Direction.UP ? 0 : 90;
        }

        private static int yRotation(Direction d) {
            if (d.getAxis().isVertical())
                return 0;
            // `toYRot` gives SOUTH 0, WEST 90, NORTH 180 and EAST 270. Adding 180 modulo 360 gives
            // NORTH 0, EAST 90, SOUTH 180 and WEST 270. For EAST: (270+180)%360 = 90.
            return ((int) d.toYRot() + 180) % 360;
        }
    }
}
