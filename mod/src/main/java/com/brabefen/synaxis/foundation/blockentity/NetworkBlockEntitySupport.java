/*
 * Owns one block entity's networking pieces: the state store, sync, command registry, redstone
 * proxy and UI session manager, plus its permission policy and UI schema. ensureDefined fills them
 * once from the Hooks in a fixed order, and each public accessor calls it, so first use triggers
 * definition. The owning block entity drives it from outside: afterInitialize, afterServerTick,
 * the read and write calls made after its super calls, and clearRuntimeLinksAndSessions on unload
 * or removal. Incoming packets are checked against canPlayerUse and, where a container id is
 * given, the player's open menu before they are handled.
 */
package com.brabefen.synaxis.foundation.blockentity;

import com.lowdragmc.lowdraglib2.gui.factory.BlockUIMenuType;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIContainerMenu;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.network.BlockCommandPayload;
import com.brabefen.synaxis.foundation.network.BlockCommandResultPayload;
import com.brabefen.synaxis.foundation.network.BlockEntitySync;
import com.brabefen.synaxis.foundation.network.BlockStateRequestPayload;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.network.UiSessionRequestPayload;
import com.brabefen.synaxis.foundation.permission.PermissionPolicy;
import com.brabefen.synaxis.foundation.permission.Permissions;
import com.brabefen.synaxis.foundation.redstone.RedstoneControlProxy;
import com.brabefen.synaxis.foundation.state.StateContext;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.StateStore;
import com.brabefen.synaxis.foundation.state.SyncApplyMode;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.state.ValuePort;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibNetworkUiRenderer;
import com.brabefen.synaxis.foundation.ui.session.UiSessionManager;
import com.brabefen.synaxis.foundation.ui.session.UiSessionSchema;

import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public final class NetworkBlockEntitySupport {
    private final NetworkBlockEntityAccess owner;
    private final Hooks hooks;
    private final StateStore state;
    private final BlockEntitySync sync;
    private final CommandRegistry commands;
    private final RedstoneControlProxy redstone;
    private final UiSessionManager uiSessions;
    /**
     * Stays in effect only until ensureDefined replaces it with the value from
     * hooks.definePermissions().
     */
    private PermissionPolicy permissions = Permissions.ownerOrOp();
    private UiSchema ui = UiSchema.EMPTY;
    /**
     * defined becomes true only after every step succeeds. defining stops a hook that calls an
     * accessor from re-entering ensureDefined. If a hook throws, the finally block clears defining
     * while defined stays false, so the next accessor call retries the whole definition.
     */
    private boolean defined;
    private boolean defining;

    public NetworkBlockEntitySupport(NetworkBlockEntityAccess owner, Hooks hooks) {
        this.owner = owner;
        this.hooks = hooks;
        // The components are built here with the owner, but they get their schemas only later,
        // inside ensureDefined.
        this.state = new StateStore(owner);
        this.sync = new BlockEntitySync(owner, state);
        this.commands = new CommandRegistry(owner);
        this.redstone = new RedstoneControlProxy(owner);
        this.uiSessions = new UiSessionManager(owner);
    }

    public void ensureDefined() {
        if(defined || defining)
            return;

        defining = true;
        try {
            var stateBuilder = StateSchema.builder();
            hooks.defineState(stateBuilder);
            // The redstone snapshot field is added to the same schema after the subclass's fields.
            // Unlike the redstone session, it is added even when no redstone controls are defined.
            defineRedstoneSnapshotState(stateBuilder);
            state.define(stateBuilder.build());

            permissions = hooks.definePermissions();

            hooks.defineCommands(commands);

            var redstoneBuilder = RedstoneControlProxy.builder();
            hooks.defineRedstone(redstoneBuilder);
            redstone.define(redstoneBuilder.build());
            // Registered after redstone.define and after the subclass's commands, whatever the
            // redstone configuration holds.
            defineRedstoneCommands(commands);

            var uiBuilder = UiSchema.builder();
            hooks.defineUi(uiBuilder);
            ui = uiBuilder.build();

            var uiSessionBuilder = UiSessionSchema.builder();
            hooks.defineUiSessions(uiSessionBuilder);
            // Must run after redstone.define above, because it checks redstone.isEmpty() to decide
            // whether the settings draft session exists.
            defineRedstoneUiSessions(uiSessionBuilder);
            uiSessions.define(uiSessionBuilder.build());

            // Set before the callback runs, so accessors called from
            // onNetworkInfrastructureDefined return at once instead of treating the call as
            // re-entry.
            defined = true;
            hooks.onNetworkInfrastructureDefined();
        } finally {
            defining = false;
        }
    }

    public StateStore state() {
        ensureDefined();
        return state;
    }

    public BlockEntitySync sync() {
        ensureDefined();
        return sync;
    }

    public CommandRegistry commands() {
        ensureDefined();
        return commands;
    }

    public PermissionPolicy permissions() {
        ensureDefined();
        return permissions;
    }

    public UiSchema uiSchema() {
        ensureDefined();
        return ui;
    }

    public RedstoneControlProxy redstone() {
        ensureDefined();
        return redstone;
    }

    public UiSessionManager uiSessions() {
        ensureDefined();
        return uiSessions;
    }

    public ModularUI createModularUI(Player player) {
        ensureDefined();
        return LdLibNetworkUiRenderer.render(owner, player);
    }

    /**
     * For a server player, the player is registered as a sync UI observer and the UI session
     * starts opening before the UI is built. Building goes through owner.createModularUI, so an
     * override of the one-argument form on the owner takes effect.
     */
    public ModularUI createModularUI(BlockUIMenuType.BlockUIHolder holder) {
        if(holder.player instanceof ServerPlayer serverPlayer){
            sync().addUiObserver(serverPlayer);
            uiSessions().beginOpening(serverPlayer);
        }
        return owner.createModularUI(holder.player);
    }

    public boolean openSettings(ServerPlayer player) {
        return BlockUIMenuType.openUI(player, owner.getBlockPos());
    }

    /**
     * Queued dirty keys are drained into sync before sync.tick sends, and then sessions tick. The
     * fields are used directly, without ensureDefined, so the caller must have defined the
     * infrastructure already.
     */
    public void afterServerTick() {
        sync.drainQueuedDirty();
        sync.tick();
        uiSessions.tick();
    }

    public void afterInitialize() {
        // Goes through redstone(), so wireless links are synced only after the redstone definition
        // exists.
        redstone().syncWirelessLinks();
    }

    public void requestStateSnapshot(SyncTarget target) {
        ensureDefined();
        if(target == null)
            return;
        if(owner.getLevel() == null || !owner.getLevel().isClientSide())
            return;
        SynaxisPackets.requestStateSnapshot(owner.getBlockPos(), target);
    }

    /**
     * Uses the fields directly, so clearing on unload or removal never triggers definition.
     */
    public void clearRuntimeLinksAndSessions() {
        uiSessions.clearServerSessions();
        redstone.removeWirelessLinks();
    }

    /**
     * A client packet carries only the sync object's initial client tag; a save writes persistent
     * state and redstone settings instead.
     */
    public void writeAfterSuper(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        ensureDefined();
        if(clientPacket) {
            sync.writeInitialClientTag(tag, registries);
        } else {
            state.writePersistent(tag, registries);
            redstone.writePersistent(tag, registries);
        }
    }

    /**
     * Blueprint-style write: state keys pass through keyFilter, while redstone settings are always
     * written whole.
     */
    public void writeSafeAfterSuper(CompoundTag tag, HolderLookup.Provider registries, Predicate<StateKey<?>> keyFilter) {
        ensureDefined();
        state.writePersistent(tag, registries, keyFilter);
        redstone.writePersistent(tag, registries);
    }

    public void readAfterSuper(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        ensureDefined();
        if(clientPacket) {
            sync.readInitialClientTag(tag, registries);
        } else {
            state.readPersistent(tag, registries);
            redstone.readPersistent(tag, registries);
        }
    }

    /**
     * Requests from players who fail canPlayerUse are dropped without a reply.
     */
    public void handleStateRequest(BlockStateRequestPayload payload, ServerPlayer player) {
        ensureDefined();
        if(!owner.canPlayerUse(player))
            return;
        sync.sendSnapshot(player, payload.target());
    }

    public void handleUiSessionRequest(UiSessionRequestPayload payload, ServerPlayer player) {
        ensureDefined();
        if(!owner.canPlayerUse(player))
            return;

        // -1 means "whatever menu the player has open for this block". For example, -1 with menu 7
        // open here resolves to 7, and with no such menu it stays -1 and the request is dropped. A
        // specific id must match the open menu.
        int containerId = payload.containerId();
        if(containerId == -1) {
            containerId = openUiContainerId(player);
        } else if(!isOpenUiContainer(player, containerId)) {
            return;
        }
        if(containerId == -1)
            return;
        uiSessions.sendSnapshot(player, containerId, payload.sessionId());
    }

    public void handleCommand(BlockCommandPayload payload, ServerPlayer player) {
        ensureDefined();
        // Failures are answered with a result payload that echoes the container, position and
        // command id with success false and a message, unlike the silent drops for state and
        // session requests.
        if(!owner.canPlayerUse(player)) {
            SynaxisPackets.sendCommandResult(player, new BlockCommandResultPayload(
                    payload.containerId(),
                    payload.pos(),
                    payload.commandId(),
                    false,
                    "Player cannot use this block entity"
            ));
            return;
        }
        // A container id of -1 skips the open-menu check, so a command can arrive without any UI
        // open.
        if(payload.containerId() != -1 && !isOpenUiContainer(player, payload.containerId())) {
            SynaxisPackets.sendCommandResult(player, new BlockCommandResultPayload(
                    payload.containerId(),
                    payload.pos(),
                    payload.commandId(),
                    false,
                    "Command container is no longer open"
            ));
            return;
        }
        commands.execute(payload, player);
    }

    public int openUiContainerId(ServerPlayer player) {
        // Matches only when the player's current menu is a ModularUIContainerMenu whose holder is
        // a BlockUIHolder at this block's position.
        if(player.containerMenu instanceof ModularUIContainerMenu menu
                && menu.uiHolder instanceof BlockUIMenuType.BlockUIHolder holder
                && holder.pos.equals(owner.getBlockPos())) {
            return menu.containerId;
        }
        return -1;
    }

    public boolean isOpenUiContainer(ServerPlayer player, int containerId) {
        // Passing -1 yields true whenever no matching menu is open, which is why
        // handleUiSessionRequest resolves and checks -1 before calling this.
        return openUiContainerId(player) == containerId;
    }

    private void defineRedstoneCommands(CommandRegistry commands) {
        // The handler reaches the redstone proxy through the command context's block entity and
        // applies the draft with the player's registry access.
        commands.register(RedstoneControlProxy.APPLY_SETTINGS_COMMAND, (context, draft) ->
                context.blockEntity().redstone().applySettingsDraft(draft, context.player().registryAccess()));
    }

    private void defineRedstoneSnapshotState(StateSchema.Builder state) {
        // Runtime, server-only field synced to tracking players and applied authoritatively.
        // Validation rejects a null tag, and reads and writes go straight to the redstone proxy's
        // settings snapshot.
        state.field(RedstoneControlProxy.SETTINGS_SNAPSHOT_STATE)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.TRACKING)
                .syncApply(SyncApplyMode.SET_AUTHORITATIVE)
                .validate(tag -> tag != null)
                .bind(new ValuePort<CompoundTag>() {
                    @Override
                    public CompoundTag get(StateContext context) {
                        return NetworkBlockEntitySupport.this.redstone.createSettingsSnapshot();
                    }

                    @Override
                    public void set(StateContext context, CompoundTag value) {
                        NetworkBlockEntitySupport.this.redstone.applySettingsSnapshot(value);
                    }

                    @Override
                    public boolean writable() {
                        return true;
                    }
                });
    }

    private void defineRedstoneUiSessions(UiSessionSchema.Builder uiSessions) {
        // With no redstone controls there is no settings draft for a UI session to edit, so none
        // is registered.
        if(redstone.isEmpty())
            return;
        uiSessions.session(RedstoneControlProxy.SETTINGS_DRAFT_SESSION, context -> context.blockEntity().redstone()
                .createSettingsDraft(context.player().registryAccess()));
    }

    /**
     * True only if the block at the holder's position is still the same block type as when the UI
     * opened and the player may still use the block entity.
     */
    public static boolean isSameOpenBlock(BlockUIMenuType.BlockUIHolder holder, NetworkBlockEntityAccess access) {
        BlockState currentState = holder.player.level().getBlockState(holder.pos);
        return holder.blockState.is(currentState.getBlock()) && access.canPlayerUse(holder.player);
    }

    /**
     * Only defineState must be implemented. ensureDefined calls each hook once, in this order:
     * state, permissions, commands, redstone, ui, sessions, then onNetworkInfrastructureDefined.
     */
    public interface Hooks {
        void defineState(StateSchema.Builder state);

        default void defineCommands(CommandRegistry commands) {}

        default void defineUi(UiSchema.Builder ui) {}

        default void defineUiSessions(UiSessionSchema.Builder uiSessions) {}

        default void defineRedstone(RedstoneControlProxy.Builder redstone) {}

        default PermissionPolicy definePermissions() {
            return Permissions.ownerOrOp();
        }

        default void onNetworkInfrastructureDefined() {}
    }
}
