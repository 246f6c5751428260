/*
 * Abstract Create split shaft block entity that plugs in the network support. Its Hooks forward to
 * overridable protected methods, so a subclass declares state (required), commands, UI, sessions,
 * redstone and permissions by overriding them. tick, lazyTick, initialize, write, writeSafe and
 * read all call ensureNetworkInfrastructure before their super call, so the schemas exist before
 * Create's logic or any read or write runs. Ticks branch into client and server hooks, and the
 * server tick ends with the support's afterServerTick. Chunk unload, invalidate, remove and
 * destroy clear UI sessions and wireless links before their super call.
 */
package com.brabefen.synaxis.foundation.blockentity;

import com.simibubi.create.content.kinetics.transmission.SplitShaftBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.permission.PermissionPolicy;
import com.brabefen.synaxis.foundation.permission.Permissions;
import com.brabefen.synaxis.foundation.redstone.RedstoneControlProxy;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.foundation.ui.session.UiSessionSchema;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class NetworkedSplitShaftBlockEntity extends SplitShaftBlockEntity implements NetworkBlockEntityAccess {
    /**
     * The support constructor does not call any hook, so subclass overrides run only when
     * definition first happens, after construction has finished.
     */
    private final NetworkBlockEntitySupport networkSupport = new NetworkBlockEntitySupport(this, new NetworkBlockEntitySupport.Hooks() {
        @Override
        public void defineState(StateSchema.Builder builder) {
            NetworkedSplitShaftBlockEntity.this.defineState(builder);
        }

        @Override
        public void defineCommands(CommandRegistry commands) {
            NetworkedSplitShaftBlockEntity.this.defineCommands(commands);
        }

        @Override
        public void defineUi(UiSchema.Builder ui) {
            NetworkedSplitShaftBlockEntity.this.defineUi(ui);
        }

        @Override
        public void defineUiSessions(UiSessionSchema.Builder uiSessions) {
            NetworkedSplitShaftBlockEntity.this.defineUiSessions(uiSessions);
        }

        @Override
        public void defineRedstone(RedstoneControlProxy.Builder redstone) {
            NetworkedSplitShaftBlockEntity.this.defineRedstone(redstone);
        }

        @Override
        public PermissionPolicy definePermissions() {
            return NetworkedSplitShaftBlockEntity.this.definePermissions();
        }

        @Override
        public void onNetworkInfrastructureDefined() {
            NetworkedSplitShaftBlockEntity.this.onNetworkInfrastructureDefined();
        }
    });

    protected NetworkedSplitShaftBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * The one definition a subclass must supply; the other define methods default to nothing, and
     * permissions default to owner-or-op.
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

    @Override
    public void tick() {
        // Defined before super.tick so that anything reaching state or sync during Create's tick
        // finds the schemas in place.
        ensureNetworkInfrastructure();
        super.tick();
        if(level == null)
            return;
        if(level.isClientSide()) {
            clientTick();
        } else {
            serverTick();
            // Runs after serverTick, so dirty keys queued by the subclass during this tick are
            // drained and synced in the same tick.
            networkSupport.afterServerTick();
        }
    }

    @Override
    public void lazyTick() {
        ensureNetworkInfrastructure();
        super.lazyTick();
        if(level == null)
            return;
        if(level.isClientSide()) {
            clientLazyTick();
        } else {
            serverLazyTick();
        }
    }

    protected void serverTick() {
    }

    protected void clientTick() {
    }

    protected void serverLazyTick() {
    }

    protected void clientLazyTick() {
    }

    /**
     * Filter for writeSafe: by default every state key is written, and returning false leaves a
     * key out of the safe, blueprint-style tag.
     */
    protected boolean shouldWriteBlueprintState(StateKey<?> key) {
        return true;
    }

    @Override
    public void initialize() {
        ensureNetworkInfrastructure();
        super.initialize();
        // Wireless redstone links are synced only after Create's own initialization has run.
        networkSupport.afterInitialize();
    }

    @Override
    public void onChunkUnloaded() {
        // Sessions and links are cleared first, while the block entity is still intact, before
        // Create's own unload handling.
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

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        ensureNetworkInfrastructure();
        super.write(tag, registries, clientPacket);
        // The support appends its data to the same tag after Create's fields, and read mirrors
        // this order.
        networkSupport.writeAfterSuper(tag, registries, clientPacket);
    }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        ensureNetworkInfrastructure();
        super.writeSafe(tag, registries);
        // Passes the subclass's blueprint filter, so keys it rejects are left out of the safe tag.
        networkSupport.writeSafeAfterSuper(tag, registries, this::shouldWriteBlueprintState);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        ensureNetworkInfrastructure();
        super.read(tag, registries, clientPacket);
        networkSupport.readAfterSuper(tag, registries, clientPacket);
    }
}
