/*
 * Keeps clients in step with a block entity's StateStore on the server. Fields that sync to RENDER
 * or TRACKING go into the initial client tag and, when they change, to every player tracking the
 * chunk. UI fields go as a full snapshot when a player is added as a UI observer and as deltas
 * afterwards. Keys can be queued from any thread and are later forwarded to the owner by
 * drainQueuedDirty. tick drains dirty fields from the store, splits them by target and sends them.
 * Each sending path does nothing when the owner's level is not a ServerLevel.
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
     * Holds UUIDs rather than player objects, so players who log out or close the menu are removed
     * lazily the next time deltas are sent.
     */
    private final Set<UUID> uiObservers = new HashSet<>();
    /**
     * A concurrent key set, so queueDirty can add keys while drainQueuedDirty is iterating without
     * a ConcurrentModificationException.
     */
    private final Set<StateKey<?>> queuedDirty = ConcurrentHashMap.newKeySet();

    public BlockEntitySync(NetworkBlockEntityAccess owner, StateStore state) {
        this.owner = owner;
        this.state = state;
    }

    public void writeInitialClientTag(CompoundTag tag, HolderLookup.Provider registries) {
        state.writeClientFields(
                tag,
                registries,
                field -> field.syncsTo(SyncTarget.RENDER) || field.syncsTo(SyncTarget.TRACKING)
        );
    }

    public void readInitialClientTag(CompoundTag tag, HolderLookup.Provider registries) {
        state.readClientFields(tag, registries);
    }

    public void addUiObserver(ServerPlayer player) {
        uiObservers.add(player.getUUID());
        // The full UI snapshot goes out at once, so the observer has complete values before any
        // later delta arrives.
        sendSnapshot(player, SyncTarget.UI);
    }

    public void removeUiObserver(ServerPlayer player) {
        uiObservers.remove(player.getUUID());
    }

    public void queueDirty(StateKey<?> key) {
        queuedDirty.add(key);
    }

    public void drainQueuedDirty() {
        for (StateKey<?> key : queuedDirty) {
            // remove returns true only when this call took the key out, so each queued entry
            // triggers markStateDirty exactly once even if the key is queued again during the
            // loop.
            if (queuedDirty.remove(key)) {
                owner.markStateDirty(key);
            }
        }
    }

    public void sendSnapshot(ServerPlayer player, SyncTarget target) {
        if (!(owner.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Includes only the schema fields that sync to the requested target. If there are none, no
        // packet is sent rather than an empty snapshot.
        List<StateField<?>> fields = state.schema().fields().stream()
                .filter(field -> field.syncsTo(target))
                .toList();
        if (fields.isEmpty()) {
            return;
        }

        PacketDistributor.sendToPlayer(
                player,
                new BlockStateSnapshotPayload(
                        owner.getBlockPos(),
                        target,
                        state.encodeFields(fields, serverLevel.registryAccess())
                )
        );
    }

    public void tick() {
        if (!(owner.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        // The current game time is passed to the store, which decides which dirty fields are
        // returned now.
        List<StateField<?>> dirty = state.drainDirtyFields(serverLevel.getGameTime());
        if (dirty.isEmpty()) {
            return;
        }

        List<StateField<?>> uiFields = new ArrayList<>();
        List<StateField<?>> trackingFields = new ArrayList<>();
        // A field can land in both lists. For example, a field that syncs to UI and TRACKING is
        // sent both to observers and to chunk trackers, so a player who is both gets it twice.
        for (StateField<?> field : dirty) {
            if (field.syncsTo(SyncTarget.UI)) {
                uiFields.add(field);
            }
            if (field.syncsTo(SyncTarget.RENDER) || field.syncsTo(SyncTarget.TRACKING)) {
                trackingFields.add(field);
            }
        }

        if (!uiFields.isEmpty()) {
            sendToUiObservers(new BlockStateDeltaPayload(
                    owner.getBlockPos(),
                    state.encodeFields(uiFields, serverLevel.registryAccess())
            ));
        }

        if (!trackingFields.isEmpty()) {
            // Reaches every player tracking the chunk that contains the block, whether or not they
            // have its UI open.
            PacketDistributor.sendToPlayersTrackingChunk(
                    serverLevel,
                    new ChunkPos(owner.getBlockPos()),
                    new BlockStateDeltaPayload(
                            owner.getBlockPos(),
                            state.encodeFields(trackingFields, serverLevel.registryAccess())
                    )
            );
        }
    }

    private void sendToUiObservers(BlockStateDeltaPayload payload) {
        if (!(owner.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Sends and prunes in one pass: an entry is dropped when its player is offline, removed,
        // or no longer viewing this block's menu, and that player gets no more deltas until
        // addUiObserver is called again.
        uiObservers.removeIf(uuid -> {
            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(uuid);
            if (player == null || player.isRemoved() || !isWatchingOwnerUi(player)) {
                return true;
            }
            PacketDistributor.sendToPlayer(player, payload);
            return false;
        });
    }

    private boolean isWatchingOwnerUi(ServerPlayer player) {
        // Only a ModularUIContainerMenu whose holder is a block UI holder at this owner's position
        // counts as watching this block.
        if (!((Object) player.containerMenu instanceof ModularUIContainerMenu menu)) {
            return false;
        }
        if (!((Object) menu.uiHolder instanceof BlockUIMenuType.BlockUIHolder holder)) {
            return false;
        }
        return holder.pos.equals(owner.getBlockPos());
    }
}
