/*
 * Directional block whose server-side use either links a held tweaked linked controller to this
 * terminal or opens the block entity's settings. The FACING property must be registered in
 * createBlockStateDefinition before the constructor and placement can set it. On a link, the
 * position goes into the controller stack and the player is bound on the TweakerminalBlockEntity,
 * so the two sides must agree. Block entity type and class come from IBE, and removal cleanup is
 * left to IBE's helper.
 */
package com.brabefen.synaxis.content.blocks.tweakerminal;

import com.simibubi.create.foundation.block.IBE;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.input.tweak.TweakControllerCompat;
import com.brabefen.synaxis.foundation.ui.ldlib.NetworkBlockEntityBlockUi;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
 * Directional host of a TweakerminalBlockEntity. Using it with a tweaked linked controller in the
 * main hand links that controller to this terminal and binds the player as its user; using it
 * otherwise opens the settings UI.
 */
public class TweakerminalBlock extends Block implements IBE<TweakerminalBlockEntity>, NetworkBlockEntityBlockUi {

    public TweakerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state can only set FACING because the Block constructor has already built
        // the state definition, including FACING.
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces away from the surface it was placed on.
        return defaultBlockState().setValue(BlockStateProperties.FACING, context.getClickedFace());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this, both setValue calls on FACING would fail, since the property would be
        // absent from every state.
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
        // Only the server changes the stack and the block entity. The client just reports success
        // so the click is not passed on.
        if (level.isClientSide())
            return InteractionResult.SUCCESS;
        // The controller stack remembers this position, and the recorder pushes the player's input
        // to the terminal bound to that player.
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        // All three checks must pass. If the block entity is missing or of another type, a held
        // controller falls through to the settings branch below.
        if (TweakControllerCompat.isTweakedLinkedController(held)
                && level.getBlockEntity(pos) instanceof TweakerminalBlockEntity terminal
                && player instanceof ServerPlayer serverPlayer) {
            // The stack is written before the terminal binds the player, so both refer to this
            // position.
            TweakControllerCompat.storeLinkedTweakerminal(held, pos);
            terminal.bindController(serverPlayer);
            // Consuming here keeps the settings UI from also opening on the same click.
            return InteractionResult.CONSUME;
        }
        if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity && player instanceof ServerPlayer serverPlayer) {
            blockEntity.openSettings(serverPlayer);
            return InteractionResult.CONSUME;
        }
        // Reached when there is no block entity offering settings, or the player is not a
        // ServerPlayer.
        return InteractionResult.PASS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // IBE's helper gets only the old and new states, and movedByPiston is not passed on.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<TweakerminalBlockEntity> getBlockEntityClass() {
        return TweakerminalBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends TweakerminalBlockEntity> getBlockEntityType() {
        return SynaxisBlockEntities.TWEAKERMINAL.get();
    }
}
