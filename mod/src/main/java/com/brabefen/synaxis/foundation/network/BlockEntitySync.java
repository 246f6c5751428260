/*
 * Server-side network sync for one block entity's StateStore. The initial chunk tag carries RENDER
 * and TRACKING fields, and UI fields go as a full snapshot to each player who opens this block's
 * menu. Each tick, tick() drains the store's dirty fields and splits them into a UI delta, sent
 * only to current observers, and a render/tracking delta, sent to every player tracking the chunk.
 * Observers are kept as UUIDs and re-resolved each time; anyone offline, removed or no longer
 * viewing this block's menu is dropped. queueDirty and drainQueuedDirty defer dirty marks through
 * a concurrent set until the owner drains them.
 */
package com.brabefen.synaxis.foundation.network;

import com.lowdragmc.lowdraglib2.gui.factory.BlockUIMenuType;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIContainerMenu;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.state.StateField;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateStore;
import com.brabefen.synaxis.foundation.state.SyncTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BlockEntitySync {

    private final NetworkBlockEntityAccess owner;
    private final StateStore state;
    /**
     * Holds UUIDs rather than player objects. Each UUID is looked up in the server player list
     * whenever it is used.
     */
    private final Set<UUID> uiObservers = new HashSet<>();
    /**
     * A concurrent key set, so keys can be added while drainQueuedDirty is iterating over it.
     */
    private final Set<StateKey<?>> queuedDirty = ConcurrentHashMap.newKeySet();

    public BlockEntitySync(NetworkBlockEntityAccess owner, StateStore state) {
        this.owner = owner;
        this.state = state;
    }

    public void writeInitialClientTag(CompoundTag tag, HolderLookup.Provider registries) {
        // UI-only fields are left out here. They reach players through sendSnapshot when the menu
        // is opened.
        state.writeClientFields(tag, registries, field -> field.syncsTo(SyncTarget.RENDER)
                || field.syncsTo(SyncTarget.TRACKING));
    }

    public void readInitialClientTag(CompoundTag tag, HolderLookup.Provider registries) {
        state.readClientFields(tag, registries);
    }

    public void addUiObserver(ServerPlayer player) {
        uiObservers.add(player.getUUID());
        // Sends a full UI snapshot right away, so the menu shows current values before any
        // per-tick deltas arrive.
        sendSnapshot(player, SyncTarget.UI);
    }

    public void removeUiObserver(ServerPlayer player) {
        uiObservers.remove(player.getUUID());
    }

    public void queueDirty(StateKey<?> key) {
        queuedDirty.add(key);
    }

    public void drainQueuedDirty() {
        // A key is marked only if this loop's remove succeeds. Each queued key therefore reaches
        // markStateDirty once, and a key re-queued during the loop is handled now or on the next
        // drain.
        for (StateKey<?> key : queuedDirty) {
            if (queuedDirty.remove(key)) {
                owner.markStateDirty(key);
            }
        }
    }

    public void sendSnapshot(ServerPlayer player, SyncTarget target) {
        // Does nothing on a client level or when the owner has no level.
        if (!(owner.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        var fields = state.schema().fields().stream()
                .filter(field -> field.syncsTo(target))
                .toList();
        // No packet is sent if no field in the schema syncs to the requested target.
        if (fields.isEmpty()) {
            return;
        }
        BlockStateSnapshotPayload payload = new BlockStateSnapshotPayload(owner.getBlockPos(), target, state.encodeFields(fields, serverLevel.registryAccess()));
        PacketDistributor.sendToPlayer(player, payload);
    }

    public void tick() {
        if (!(owner.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        List<StateField<?>> dirty = state.drainDirtyFields(serverLevel.getGameTime());
        if (dirty.isEmpty()) {
            return;
        }

        // Pruning first means that stale observers, such as players who closed the menu, do not
        // cause a UI payload to be encoded.
        boolean hasUiObservers = hasUiObservers(serverLevel);
        // The immutable empty list is never added to, because every add is guarded by
        // hasUiObservers.
        List<StateField<?>> uiFields = hasUiObservers ? new ArrayList<>() : List.of();
        List<StateField<?>> trackingFields = new ArrayList<>();
        // A field may land in both lists. For example, a field syncing to UI and RENDER goes to
        // observers in the UI delta and also to all chunk trackers.
        for (StateField<?> field : dirty) {
            if (hasUiObservers && field.syncsTo(SyncTarget.UI)) {
                uiFields.add(field);
            }
            if (field.syncsTo(SyncTarget.RENDER) || field.syncsTo(SyncTarget.TRACKING)) {
                trackingFields.add(field);
            }
        }

        if (hasUiObservers && !uiFields.isEmpty()) {
            BlockStateDeltaPayload uiPayload = new BlockStateDeltaPayload(owner.getBlockPos(), state.encodeFields(uiFields, serverLevel.registryAccess()));
            sendToUiObservers(serverLevel, uiPayload);
        }

        if (!trackingFields.isEmpty()) {
            BlockStateDeltaPayload renderPayload = new BlockStateDeltaPayload(owner.getBlockPos(), state.encodeFields(trackingFields, serverLevel.registryAccess()));
            // Players with the UI open who also track the chunk receive this payload as well as
            // the UI one.
            PacketDistributor.sendToPlayersTrackingChunk(serverLevel, new ChunkPos(owner.getBlockPos()), renderPayload);
        }
    }

    private boolean hasUiObservers(ServerLevel serverLevel) {
        pruneUiObservers(serverLevel);
        return !uiObservers.isEmpty();
    }

    private void sendToUiObservers(ServerLevel serverLevel, BlockStateDeltaPayload payload) {
        // Re-checks each observer while sending and removes stale ones in the same pass, so no
        // packet goes to a player who has left the menu.
        uiObservers.removeIf(uuid -> {
            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(uuid);
            if (player == null || player.isRemoved() || !isWatchingOwnerUi(player)) {
                return true;
            }
            PacketDistributor.sendToPlayer(player, payload);
            return false;
        });
    }

    private void pruneUiObservers(ServerLevel serverLevel) {
        uiObservers.removeIf(uuid -> {
            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(uuid);
            return player == null || player.isRemoved() || !isWatchingOwnerUi(player);
        });
    }

    /**
     * True only when the player's open container is a ModularUIContainerMenu backed by a block
     * holder at exactly this owner's position. A menu for another block or of another kind returns
     * false.
     */
    private boolean isWatchingOwnerUi(ServerPlayer player) {
        if (!(player.containerMenu instanceof ModularUIContainerMenu menu)) {
            return false;
        }
        if (!(menu.uiHolder instanceof BlockUIMenuType.BlockUIHolder holder)) {
            return false;
        }
        return holder.pos.equals(owner.getBlockPos());
    }
}
