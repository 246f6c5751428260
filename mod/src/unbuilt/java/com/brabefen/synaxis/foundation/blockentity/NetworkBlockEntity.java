/*
 * Base block entity that hands its state schema, commands, UI, UI sessions, redstone and
 * permissions to a NetworkBlockEntitySupport, feeding it the overridable define methods through an
 * anonymous Hooks adapter. Tick, initialize, tooltip and NBT entry points call
 * ensureNetworkInfrastructure first. Ticks then run a common hook followed by a client or server
 * hook. Saving and loading let the superclass handle the tag before the support does its part.
 * Each teardown path clears the support's runtime links and sessions before the superclass runs.
 */
package com.brabefen.synaxis.foundation.blockentity;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.permission.PermissionPolicy;
import com.brabefen.synaxis.foundation.permission.Permissions;
import com.brabefen.synaxis.foundation.redstone.RedstoneControlProxy;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.foundation.ui.session.UiSessionSchema;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class NetworkBlockEntity extends SmartBlockEntity implements NetworkBlockEntityAccess, IHaveGoggleInformation {

    /**
     * Created in the field initializer with this. Each hook forwards to the matching protected
     * method below, so subclasses customize by overriding those methods.
     */
    private final NetworkBlockEntitySupport networkSupport = new NetworkBlockEntitySupport(this, new NetworkBlockEntitySupport.Hooks() {
        @Override
        public void defineState(StateSchema.Builder builder) {
            NetworkBlockEntity.this.defineState(builder);
        }

        @Override
        public void defineCommands(CommandRegistry commands) {
            NetworkBlockEntity.this.defineCommands(commands);
        }

        @Override
        public void defineUi(UiSchema.Builder ui) {
            NetworkBlockEntity.this.defineUi(ui);
        }

        @Override
        public void defineUiSessions(UiSessionSchema.Builder uiSessions) {
            NetworkBlockEntity.this.defineUiSessions(uiSessions);
        }

        @Override
        public void defineRedstone(RedstoneControlProxy.Builder redstone) {
            NetworkBlockEntity.this.defineRedstone(redstone);
        }

        @Override
        public PermissionPolicy definePermissions() {
            return NetworkBlockEntity.this.definePermissions();
        }

        @Override
        public void onNetworkInfrastructureDefined() {
            NetworkBlockEntity.this.onNetworkInfrastructureDefined();
        }
    });

    protected NetworkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * The only define method a subclass must implement. The others default to doing nothing,
     * except permissions.
     */
    protected abstract void defineState(StateSchema.Builder builder);

    protected void defineCommands(CommandRegistry commands) {
    }

    protected void defineUi(UiSchema.Builder ui) {
    }

    protected void defineUiSessions(UiSessionSchema.Builder uiSessions) {
    }

    protected void defineRedstone(RedstoneControlProxy.Builder redstone) {
    }

    /**
     * The default policy is Permissions.ownerOrOp().
     */
    protected PermissionPolicy definePermissions() {
        return Permissions.ownerOrOp();
    }

    @Override
    public NetworkBlockEntitySupport networkSupport() {
        return networkSupport;
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        addNetworkBehaviours(behaviours);
    }

    protected void addNetworkBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    protected void onNetworkInfrastructureDefined() {
    }

    /**
     * Infrastructure is ensured before super.tick, and the level check comes after it. On the
     * server, afterServerTick runs after the subclass's serverTick has finished.
     */
    @Override
    public void tick() {
        ensureNetworkInfrastructure();
        super.tick();
        if (level == null) {
            return;
        }
        commonTick();
        if (level.isClientSide()) {
            clientTick();
        } else {
            serverTick();
            networkSupport.afterServerTick();
        }
    }

    /**
     * Follows the same common-then-side order as tick, but has no super call and no support step
     * afterwards.
     */
    public void lazyTick() {
        ensureNetworkInfrastructure();
        if (level == null) {
            return;
        }
        commonLazyTick();
        if (level.isClientSide()) {
            clientLazyTick();
        } else {
            serverLazyTick();
        }
    }

    protected void serverTick() {
    }

    protected void clientTick() {
    }

    protected void commonTick() {
    }

    protected void serverLazyTick() {
    }

    protected void clientLazyTick() {
    }

    protected void commonLazyTick() {
    }

    protected void serverInitialize() {
    }

    /**
     * On the client, requests a RENDER state snapshot when initialized. An override that skips
     * super drops that request.
     */
    protected void clientInitialize() {
        requestStateSnapshot(SyncTarget.RENDER);
    }

    protected void commonInitialize() {
    }

    /**
     * Defaults to writing every key. Subclasses return false for keys a blueprint copy should
     * leave out.
     */
    protected boolean shouldWriteBlueprintState(StateKey<?> key) {
        return true;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // The goggle tooltip comes entirely from the redstone proxy.
        ensureNetworkInfrastructure();
        return redstone().addToGoggleTooltip(tooltip, isPlayerSneaking);
    }

    /**
     * afterInitialize runs after super.initialize and before the level check, so it runs even when
     * the level is null.
     */
    @Override
    public void initialize() {
        ensureNetworkInfrastructure();
        super.initialize();
        networkSupport.afterInitialize();
        if (level == null) {
            return;
        }
        commonInitialize();
        if (level.isClientSide) {
            clientInitialize();
        } else {
            serverInitialize();
        }
    }

    @Override
    public void onChunkUnloaded() {
        networkSupport.clearRuntimeLinksAndSessions();
        super.onChunkUnloaded();
    }

    @Override
    public void invalidate() {
        networkSupport.clearRuntimeLinksAndSessions();
        super.invalidate();
    }

    @Override
    public void remove() {
        networkSupport.clearRuntimeLinksAndSessions();
        super.remove();
    }

    @Override
    public void destroy() {
        networkSupport.clearRuntimeLinksAndSessions();
        super.destroy();
    }

    /**
     * The support writes after super into the same tag. read keeps the same order, so the
     * superclass's data is loaded before the support reads its own.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        ensureNetworkInfrastructure();
        super.write(tag, registries, clientPacket);
        networkSupport.writeAfterSuper(tag, registries, clientPacket);
    }

    /**
     * The blueprint write passes shouldWriteBlueprintState as the filter for which state keys are
     * included.
     */
    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        ensureNetworkInfrastructure();
        super.writeSafe(tag, registries);
        networkSupport.writeSafeAfterSuper(tag, registries, this::shouldWriteBlueprintState);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        ensureNetworkInfrastructure();
        super.read(tag, registries, clientPacket);
        networkSupport.readAfterSuper(tag, registries, clientPacket);
    }
}
