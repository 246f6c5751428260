/*
 * Contract every wand mode implements. Only descriptor is required; id, name, label and
 * description are all read from it. The defaults describe a mode that uses no ports, holds no
 * state, does nothing on tick, clear or render, and returns PASS on every use so normal item
 * handling continues.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public interface AweInWandMode {
    AweInWandModeDescriptor descriptor();

    default String id() {
        return descriptor().id();
    }

    default Component displayName() {
        return descriptor().displayName();
    }

    default String label() {
        return descriptor().label();
    }

    default List<Component> description() {
        return descriptor().description();
    }

    default boolean usesCimulinkPorts() {
        return false;
    }

    default Optional<AweInWandPortSelection> sourceSelection() {
        return Optional.empty();
    }

    default Optional<ClientCimulinkViewStore.HoveredPort> hoveredPort() {
        // A mode that reports port use gets the shared crosshair lookup by default, which tries a
        // block port and then a wire.
        return usesCimulinkPorts() ? AweInWandClientServices.hoveredPort() : Optional.empty();
    }

    default List<AweInWandHudLine> hudLines() {
        return List.of();
    }

    /**
     * AutoConnectMode watches this flag to lock a sub-mode while its selection is in progress.
     */
    default boolean hasActiveState() {
        return false;
    }

    default void tick() {
    }

    default void clear() {
    }

    default InteractionResultHolder<ItemStack> use(Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    default InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    default void renderLevel(RenderLevelStageEvent event) {
    }
}
