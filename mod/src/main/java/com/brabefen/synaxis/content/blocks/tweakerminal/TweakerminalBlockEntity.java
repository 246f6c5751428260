/*
 * Links a terminal block to one player and turns that player's recorded controller input into
 * redstone-range signals and a simulation endpoint. The player is linked through bindController,
 * which stores their id and name and copies their latest input into fixed caches of 6 axes and 15
 * buttons. Each server tick reports link changes to the UI and writes every channel's value to the
 * controller wire network. The same tick also registers the block as a plant port with the level
 * runtime, or refreshes it once registered. When the block is invalidated, removed or destroyed,
 * its signals and the port are taken down. The link is saved to disk but left out of client
 * packets.
 */
package com.brabefen.synaxis.content.blocks.tweakerminal;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.body.adapter.TweakerminalPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.controllerwire.ControllerSignalSource;
import com.brabefen.synaxis.foundation.controllerwire.ControllerWireChannels;
import com.brabefen.synaxis.foundation.controllerwire.ControllerWireNetworkManager;
import com.brabefen.synaxis.foundation.input.tweak.TweakControllerServerRecorder;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncApplyMode;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Both the wire channels and the plant port read input only through axis and button, so an
 * unlinked terminal always reports zeros.
 */
public class TweakerminalBlockEntity extends OnPhysicsBodyBlockEntity implements ControllerSignalSource, PlantEndpointProvider {
    private static final String LINKED_USER_ID_KEY = "LinkedUserId";
    private static final String LINKED_USER_NAME_KEY = "LinkedUserName";
    /**
     * These two keys are read-only UI views of the link, filled from linked() and
     * linkedUserName().
     */
    public static final StateKey<Boolean> LINKED = StateKey.bool(Synaxis.id("tweakerminal/linked"), false);
    public static final StateKey<String> LINKED_USER_NAME = StateKey.string(Synaxis.id("tweakerminal/linked_user_name"), "");

    @Nullable
    private UUID linkedUserId;
    private String linkedUserName = "";

    /**
     * These hold the values last reported to the UI, so a change is queued only once.
     */
    private String lastPublishedLinkedUserName = "";
    private boolean lastPublishedLinked;
    /**
     * Axes 0–3 are the two sticks and 4–5 are the triggers, following the order used in
     * publishControllerWireSignals.
     */
    private final double[] cachedAxes = new double[6];
    private final boolean[] cachedButtons = new boolean[15];
    /**
     * A new random id is made for each instance and used both to register and to unregister the
     * plant port.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    private boolean plantRegistered;

    @Override
    public EndpointId plantEndpointId(){
        return plantEndpointId;
    }

    public TweakerminalBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public TweakerminalBlockEntity(BlockPos pos, BlockState state) {
        this(SynaxisBlockEntities.TWEAKERMINAL.get(), pos, state);
    }

    @Override
    protected void defineBodyState(StateSchema.Builder state) {
        // These fields are server-only runtime fields; clients get replica copies for the UI and
        // cannot write them.
        state.field(LINKED).runtime().serverOnly().sync(SyncTarget.UI).syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::linked);
        state.field(LINKED_USER_NAME).runtime().serverOnly().sync(SyncTarget.UI).syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::linkedUserName);
    }

    @Override
    protected void defineBodyCommands(CommandRegistry commands) {}

    @Override
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("settings", SynaxisUiText.text("common.page.settings"))
                .group("identity", SynaxisUiText.text("common.group.identity"));
        addDeviceNameUi(ui);

        ui.page("status", SynaxisUiText.text("common.page.status"))
                .group("runtime", SynaxisUiText.text("common.group.runtime"))
                .readonly(LINKED)
                .id("linked")
                .label(SynaxisUiText.text("tweakerminal.field.linked"))
                .readonly(LINKED_USER_NAME)
                .id("linked_user")
                .label(SynaxisUiText.text("tweakerminal.field.user"));
    }

    @Override
    protected void serverTick() {
        // Status sync runs first, so the UI sees the same link state that the signals published in
        // this tick are gated on.
        refreshRuntimeStatusSync();
        publishControllerWireSignals();
        refreshPlantRegistration();
    }

    /**
     * Rebinding to the same player with the same name still reloads the input, but marks nothing
     * dirty.
     */
    public void bindController(@Nullable ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID nextUserId = player.getUUID();
        String nextUserName = player.getName().getString();
        boolean changed = !Objects.equals(linkedUserId, nextUserId)
                || !Objects.equals(linkedUserName, nextUserName);
        linkedUserId = nextUserId;
        linkedUserName = nextUserName;
        // The caches are cleared first, because updateWith copies only as many entries as the
        // recording holds, and old values from the previous player would otherwise remain.
        clearCachedInput();
        updateWith(TweakControllerServerRecorder.recordedInput(nextUserId));
        if (changed) {
            setChanged();
            queueDirty(LINKED);
            queueDirty(LINKED_USER_NAME);
        }
    }

    /**
     * A null input is treated as empty input. Copying stops at the shorter length. A 4-axis input
     * fills indices 0–3 and leaves 4 and 5 as they were, and extra entries are dropped.
     */
    public void updateWith(@Nullable TweakControllerServerRecorder.PlayerInput input) {
        TweakControllerServerRecorder.PlayerInput safeInput =
                input == null ? TweakControllerServerRecorder.PlayerInput.empty() : input;
        double[] axes = safeInput.axesCopy();
        boolean[] buttons = safeInput.buttonsCopy();
        System.arraycopy(axes, 0, cachedAxes, 0, Math.min(axes.length, cachedAxes.length));
        System.arraycopy(buttons, 0, cachedButtons, 0, Math.min(buttons.length, cachedButtons.length));
    }

    public boolean isLinkedTo(UUID userId) {
        // A null id never matches, even when no one is linked.
        return userId != null && userId.equals(linkedUserId);
    }

    public boolean linked() {
        return linkedUserId != null;
    }

    public String linkedUserName() {
        return linkedUserName;
    }

    public double axis(int index) {
        // An index out of range or an unlinked terminal reads as 0.0 rather than throwing.
        return linked() && index >= 0 && index < cachedAxes.length ? cachedAxes[index] : 0.0;
    }

    public boolean button(int index) {
        return linked() && index >= 0 && index < cachedButtons.length && cachedButtons[index];
    }

    @Override
    public List<String> controllerWireChannels() {
        return ControllerWireChannels.TWEAKERMINAL;
    }

    @Override
    protected String defaultDeviceName() {
        return "Tweakerminal";
    }

    @Override
    public void invalidate() {
        clearControllerWireSignals();
        unregisterPlant();
        super.invalidate();
    }

    @Override
    public void remove() {
        removeControllerWireSource();
        unregisterPlant();
        super.remove();
    }

    @Override
    public void destroy() {
        removeControllerWireSource();
        unregisterPlant();
        super.destroy();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Client packets stop here, so the link id and name stay on the server and reach clients
        // only through the synced state keys.
        if (clientPacket) {
            return;
        }
        if (linkedUserId != null) {
            tag.putUUID(LINKED_USER_ID_KEY, linkedUserId);
        }
        if (!linkedUserName.isBlank()) {
            tag.putString(LINKED_USER_NAME_KEY, linkedUserName);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (clientPacket) {
            return;
        }
        linkedUserId = tag.hasUUID(LINKED_USER_ID_KEY) ? tag.getUUID(LINKED_USER_ID_KEY) : null;
        linkedUserName = tag.getString(LINKED_USER_NAME_KEY);
        if (linkedUserId == null) {
            linkedUserName = "";
        }
    }

    private void refreshRuntimeStatusSync() {
        boolean linked = linked();
        if (lastPublishedLinked != linked) {
            lastPublishedLinked = linked;
            queueDirty(LINKED);
        }
        if (!lastPublishedLinkedUserName.equals(linkedUserName)) {
            lastPublishedLinkedUserName = linkedUserName;
            queueDirty(LINKED_USER_NAME);
        }
    }

    /**
     * Each stick axis is split into a plus channel and a minus channel so both directions give a
     * 0–15 level; the triggers use one channel each.
     */
    private void publishControllerWireSignals() {
        if (level == null || level.isClientSide()) {
            return;
        }
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "lx+", quantizePositiveAxis(0));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "lx-", quantizeNegativeAxis(0));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "ly+", quantizePositiveAxis(1));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "ly-", quantizeNegativeAxis(1));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "rx+", quantizePositiveAxis(2));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "rx-", quantizeNegativeAxis(2));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "ry+", quantizePositiveAxis(3));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "ry-", quantizeNegativeAxis(3));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "lt", quantizeUnipolarAxis(4));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "rt", quantizeUnipolarAxis(5));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "linked", boolSignal(linked()));

        // Buttons are published up to 15, the size of cachedButtons.
        for (int button = 0; button < 15; button++) {
            ControllerWireNetworkManager.setSignal(level, getBlockPos(), ControllerWireChannels.tweakerminalButton(button), boolSignal(button(button)));
        }
    }

    private int quantizePositiveAxis(int index) {
        return quantizeAxis(Math.max(0.0, axis(index)));
    }

    /**
     * An axis value of -0.6 gives 0 on the plus channel and round(0.6 × 15) = 9 on the minus
     * channel.
     */
    private int quantizeNegativeAxis(int index) {
        return quantizeAxis(Math.max(0.0, -axis(index)));
    }

    private int quantizeUnipolarAxis(int index) {
        return quantizeAxis(axis(index));
    }

    /**
     * The input is clamped to 0..1 and then scaled; 0.5 becomes 7.5, which rounds to 8.
     */
    private static int quantizeAxis(double value) {
        return Mth.clamp((int) Math.round(Mth.clamp(value, 0.0, 1.0) * 15.0), 0, 15);
    }

    private static int boolSignal(boolean value) {
        return value ? 15 : 0;
    }

    private void clearCachedInput() {
        Arrays.fill(cachedAxes, 0.0);
        Arrays.fill(cachedButtons, false);
    }

    private void clearControllerWireSignals() {
        if (level == null || level.isClientSide()) {
            return;
        }
        ControllerWireNetworkManager.clearSignals(level, getBlockPos());
    }

    private void removeControllerWireSource() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        boolean changed = ControllerWireNetworkManager.removeAllFromSource(level, getBlockPos());
        if (changed) {
            SynaxisPackets.syncControllerWireInDimension(serverLevel);
        }
    }

    /**
     * A new port wrapper is built on every tick. The first tick registers it and later ticks
     * refresh it under the same endpoint id.
     */
    private void refreshPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        TweakerminalPlantPort plantPort = new TweakerminalPlantPort(this, plantEndpointId);
        if (!plantRegistered) {
            levelRuntime.registerPlantPort(plantPort);
            plantRegistered = true;
            return;
        }
        levelRuntime.refreshPlantPort(plantPort);
    }

    private void unregisterPlant() {
        // Clearing the flag lets a later server tick register the port again if the block keeps
        // ticking.
        if (!(level instanceof ServerLevel serverLevel) || !plantRegistered) {
            return;
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
        plantRegistered = false;
    }
}
