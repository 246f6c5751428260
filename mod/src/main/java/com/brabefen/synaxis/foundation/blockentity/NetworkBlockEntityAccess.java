/*
 * Interface for a block entity that takes part in the mod's networking. It supplies its position,
 * level, block state, removal flag, change marking and use check. Every default method forwards to
 * the support object returned by networkSupport(). State, sync, commands, permissions, UI schema,
 * redstone and UI sessions are all reached through that object, whose accessors define the
 * infrastructure on first use. The incoming state, UI session and command packet handlers take the
 * sending server player and pass straight through.
 */
package com.brabefen.synaxis.foundation.blockentity;

import com.lowdragmc.lowdraglib2.gui.factory.BlockUIMenuType;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.network.BlockCommandPayload;
import com.brabefen.synaxis.foundation.network.BlockEntitySync;
import com.brabefen.synaxis.foundation.network.BlockStateRequestPayload;
import com.brabefen.synaxis.foundation.network.UiSessionRequestPayload;
import com.brabefen.synaxis.foundation.permission.PermissionPolicy;
import com.brabefen.synaxis.foundation.redstone.RedstoneControlProxy;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateStore;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.foundation.ui.session.UiSessionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface NetworkBlockEntityAccess {
    /**
     * Must hand back one held instance on every call, as NetworkedSplitShaftBlockEntity does with
     * a final field, because every default below reads and writes through it.
     */
    NetworkBlockEntitySupport networkSupport();

    BlockPos getBlockPos();

    @Nullable
    Level getLevel();

    BlockState getBlockState();

    boolean isRemoved();

    void setChanged();

    /**
     * The support checks this before answering state requests, UI session requests and commands,
     * and isSameOpenBlock checks it too.
     */
    boolean canPlayerUse(Player player);

    default void ensureNetworkInfrastructure() {
        networkSupport().ensureDefined();
    }

    default StateStore state() {
        return networkSupport().state();
    }

    default BlockEntitySync sync() {
        return networkSupport().sync();
    }

    default CommandRegistry commands() {
        return networkSupport().commands();
    }

    default PermissionPolicy permissions() {
        return networkSupport().permissions();
    }

    default UiSchema uiSchema() {
        return networkSupport().uiSchema();
    }

    default RedstoneControlProxy redstone() {
        return networkSupport().redstone();
    }

    default UiSessionManager uiSessions() {
        return networkSupport().uiSessions();
    }

    default ModularUI createModularUI(Player player) {
        return networkSupport().createModularUI(player);
    }

    default ModularUI createModularUI(BlockUIMenuType.BlockUIHolder holder) {
        return networkSupport().createModularUI(holder);
    }

    default boolean openSettings(ServerPlayer player) {
        return networkSupport().openSettings(player);
    }

    /**
     * Goes through state(), so the first read also runs the support's one-time definition before
     * the key is looked up.
     */
    default <T> T getState(StateKey<T> key) {
        return state().get(key);
    }

    default <T> void setState(StateKey<T> key, T value) {
        state().set(key, value);
    }

    /**
     * Marks the key in the state store, whereas queueDirty hands it to the sync object, which
     * drains it on the next server tick.
     */
    default void markStateDirty(StateKey<?> key) {
        state().markDirty(key);
    }

    default void queueDirty(StateKey<?> key) {
        sync().queueDirty(key);
    }

    /**
     * Only sends a request on the client; a null target or a server-side level makes it return
     * without doing anything.
     */
    default void requestStateSnapshot(SyncTarget target) {
        networkSupport().requestStateSnapshot(target);
    }

    default void handleStateRequest(BlockStateRequestPayload payload, ServerPlayer player) {
        networkSupport().handleStateRequest(payload, player);
    }

    default void handleUiSessionRequest(UiSessionRequestPayload payload, ServerPlayer player) {
        networkSupport().handleUiSessionRequest(payload, player);
    }

    default void handleCommand(BlockCommandPayload payload, ServerPlayer player) {
        networkSupport().handleCommand(payload, player);
    }

    /**
     * Returns -1 when the player's open menu is not a block UI at this block's position.
     */
    default int openUiContainerId(ServerPlayer player) {
        return networkSupport().openUiContainerId(player);
    }

    default boolean isOpenUiContainer(ServerPlayer player, int containerId) {
        return networkSupport().isOpenUiContainer(player, containerId);
    }
}
