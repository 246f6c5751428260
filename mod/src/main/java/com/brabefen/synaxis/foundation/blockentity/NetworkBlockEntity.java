/*
 * A Create SmartBlockEntity base that hands state, command, UI, UI session, redstone and
 * permission definition to a NetworkBlockEntitySupport, through a Hooks adapter that forwards to
 * overridable methods here. Every lifecycle, tooltip and NBT entry point except the four teardown
 * methods starts with ensureNetworkInfrastructure. tick, lazyTick and initialize then run a common
 * hook followed by a client-only or server-only hook. Teardown clears runtime links and sessions
 * before calling super, and NBT reads and writes add the support data after super.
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
     * The anonymous Hooks captures this instance, so overrides in subclasses are what the support
     * object invokes.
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

    protected NetworkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    /**
     * The only required hook; the other define* methods default to nothing, and permissions
     * default to Permissions.allowAll().
     */
    protected abstract void defineState(StateSchema.Builder builder);

    protected void defineCommands(CommandRegistry commands) {}

    protected void defineUi(UiSchema.Builder ui) {}

    protected void defineUiSessions(UiSessionSchema.Builder uiSessions) {}

    protected void defineRedstone(RedstoneControlProxy.Builder redstone) {}

    protected PermissionPolicy definePermissions() {
        return Permissions.allowAll();
    }

    @Override
    public NetworkBlockEntitySupport networkSupport() {
        return networkSupport;
    }

    /**
     * Create behaviours are routed to addNetworkBehaviours, which subclasses override instead of
     * addBehaviours.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        addNetworkBehaviours(behaviours);
    }

    protected void addNetworkBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    protected void onNetworkInfrastructureDefined() {
    }

    /**
     * Order: infrastructure check, Create's own tick, the common hook, then the side hook.
     * afterServerTick runs only on the server, after serverTick. Without a level only the first
     * two run.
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
     * Same common-then-side split as tick, without calling super.lazyTick and with no support
     * callback afterwards.
     */
    @Override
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
     * A client-side instance asks for a RENDER-target state snapshot as soon as it initializes.
     */
    protected void clientInitialize() {
        requestStateSnapshot(SyncTarget.RENDER);
    }

    protected void commonInitialize() {
    }

    /**
     * Default lets every state key into blueprint (writeSafe) output; subclasses override it to
     * drop keys.
     */
    protected boolean shouldWriteBlueprintState(StateKey<?> key) {
        return true;
    }

    /**
     * The goggle tooltip content comes entirely from the redstone control.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        ensureNetworkInfrastructure();
        return redstone().addToGoggleTooltip(tooltip, isPlayerSneaking);
    }

    /**
     * afterInitialize runs even without a level; the common and side hooks run only with one.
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

    /**
     * All four teardown paths clear runtime links and sessions first, so whichever one fires,
     * nothing is left registered.
     */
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
     * Support data is written after super into the same tag; clientPacket is passed through
     * unchanged.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        ensureNetworkInfrastructure();
        super.write(tag, registries, clientPacket);
        networkSupport.writeAfterSuper(tag, registries, clientPacket);
    }

    /**
     * shouldWriteBlueprintState is passed as the filter, so keys it rejects never reach blueprint
     * NBT.
     */
    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        ensureNetworkInfrastructure();
        super.writeSafe(tag, registries);
        networkSupport.writeSafeAfterSuper(tag, registries, this::shouldWriteBlueprintState);
    }

    /**
     * Mirrors write: super reads first, then the support reads its own data from the same tag.
     */
    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        ensureNetworkInfrastructure();
        super.read(tag, registries, clientPacket);
        networkSupport.readAfterSuper(tag, registries, clientPacket);
    }

}
