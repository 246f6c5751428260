/*
 * Keeps one block's UI session state for both server and client. On the server, beginOpening marks
 * a player as pending, and each tick promotes that player to an active (player, container) session
 * once a UI container is open, or drops them after a grace period; sessions expire when the player
 * leaves or the container closes. sendSnapshot runs schema providers, encodes each value with its
 * type's codec and sends it to one player. On the client, applySnapshot decodes entries, caches
 * them by container and type and notifies listeners; command results are cached and broadcast the
 * same way. define must be called at most once.
 */
package com.brabefen.synaxis.foundation.ui.session;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.network.BlockCommandResultPayload;
import com.brabefen.synaxis.foundation.network.EncodedUiSessionData;
import com.brabefen.synaxis.foundation.network.UiSessionSnapshotPayload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.connection.ConnectionType;

public final class UiSessionManager {
    /**
     * Grace period in game ticks after beginOpening during which a player with no open container
     * stays pending.
     */
    private static final long PENDING_OPEN_TICKS = 20L;

    private final NetworkBlockEntityAccess owner;

    /**
     * Player UUID mapped to the game time after which a pending open is dropped.
     */
    private final Map<UUID, Long> pendingOpenPlayers = new HashMap<>();
    /**
     * Sessions promoted by materializePendingSessions; hasActiveSession checks membership here.
     */
    private final Set<ServerSessionKey> activeSessions = new HashSet<>();

    /**
     * Client cache of the last decoded value per container and type id, stored untyped and cast
     * back in snapshot.
     */
    private final Map<ClientSnapshotKey, Object> clientSnapshots = new HashMap<>();
    private final Map<ClientSnapshotKey, List<Consumer<?>>> snapshotListeners = new HashMap<>();
    /**
     * Container-independent listeners keyed by type id; they hear every decoded value of that
     * type.
     */
    private final Map<net.minecraft.resources.ResourceLocation, List<Consumer<?>>> pendingSnapshotListeners = new HashMap<>();
    /**
     * Last result per container and command id, replayed to listeners registered with emitInitial.
     */
    private final Map<ClientCommandResultKey, UiCommandResult> commandResults = new HashMap<>();
    private final Map<ClientCommandResultKey, List<Consumer<UiCommandResult>>> commandResultListeners = new HashMap<>();
    /**
     * Container-independent command listeners keyed by command id.
     */
    private final Map<net.minecraft.resources.ResourceLocation, List<Consumer<UiCommandResult>>> pendingCommandResultListeners = new HashMap<>();

    private UiSessionSchema schema = UiSessionSchema.empty();
    private boolean defined;

    public UiSessionManager(NetworkBlockEntityAccess owner) {
        this.owner = Objects.requireNonNull(owner, "owner");
    }

    /**
     * A second call throws even if the first schema was empty; a null schema throws before defined
     * is set, so define can still be called again.
     */
    public void define(UiSessionSchema schema) {
        if(defined){
            throw new IllegalStateException("UI session schema already defined");
        }
        this.schema = Objects.requireNonNull(schema, "schema");
        this.defined = true;
    }

    public UiSessionSchema schema() {
        owner.ensureNetworkInfrastructure();
        return schema;
    }

    /**
     * Deadline is current game time plus 20: opening at tick 1000 stores 1020. A repeat call for
     * the same player resets the deadline. Does nothing outside a server level.
     */
    public void beginOpening(ServerPlayer player) {
        owner.ensureNetworkInfrastructure();
        if (owner.getLevel() instanceof ServerLevel level) {
            pendingOpenPlayers.put(player.getUUID(), level.getGameTime() + PENDING_OPEN_TICKS);
        }
    }

    /**
     * Expiry runs before materialization, so a session added in this tick is first checked for
     * expiry on the next tick.
     */
    public void tick() {
        owner.ensureNetworkInfrastructure();
        if (!(owner.getLevel() instanceof ServerLevel level)) {
            return;
        }

        expireActiveSessions(level);
        materializePendingSessions(level);
    }

    /**
     * Clears only server-side state; client caches and listeners stay.
     */
    public void clearServerSessions() {
        activeSessions.clear();
        pendingOpenPlayers.clear();
    }

    /**
     * Returns false between beginOpening and the tick that promotes the player.
     */
    public boolean hasActiveSession(ServerPlayer player, int containerId) {
        owner.ensureNetworkInfrastructure();
        return activeSessions.contains(new ServerSessionKey(player.getUUID(), containerId));
    }

    /**
     * Sends nothing outside a server level or with an empty schema; otherwise sends one payload
     * with an entry per schema entry, in schema order. None of the sendSnapshot variants consult
     * activeSessions.
     */
    public void sendSnapshot(ServerPlayer player, int containerId) {
        owner.ensureNetworkInfrastructure();
        if (!(owner.getLevel() instanceof ServerLevel level) || schema.isEmpty()) {
            return;
        }
        List<EncodedUiSessionData> entries = encodeEntries(new UiSessionContext(player, owner, containerId), level.registryAccess());
        if (entries.isEmpty()) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new UiSessionSnapshotPayload(containerId, owner.getBlockPos(), entries));
    }

    /**
     * Throws IllegalArgumentException if the type has no entry in the schema.
     */
    public <T> void sendSnapshot(ServerPlayer player, int containerId, UiSessionType<T> type) {
        owner.ensureNetworkInfrastructure();
        if (!(owner.getLevel() instanceof ServerLevel level)) {
            return;
        }
        UiSessionSchema.Entry<T> entry = schema.entry(type)
            .orElseThrow(() -> new IllegalArgumentException("Unknown UI session type " + type.id()));
        EncodedUiSessionData encoded = encodeEntry(new UiSessionContext(player, owner, containerId), entry, level.registryAccess());
        PacketDistributor.sendToPlayer(player, new UiSessionSnapshotPayload(containerId, owner.getBlockPos(), List.of(encoded)));
    }

    /**
     * Looks up by id alone, so the entry's registered type and codec do the encoding.
     */
    public void sendSnapshot(ServerPlayer player, int containerId, net.minecraft.resources.ResourceLocation typeId) {
        owner.ensureNetworkInfrastructure();
        if (!(owner.getLevel() instanceof ServerLevel level)) {
            return;
        }
        UiSessionSchema.Entry<?> entry = schema.entry(typeId)
            .orElseThrow(() -> new IllegalArgumentException("Unknown UI session type " + typeId));
        EncodedUiSessionData encoded = encodeUnchecked(new UiSessionContext(player, owner, containerId), entry, level.registryAccess());
        PacketDistributor.sendToPlayer(player, new UiSessionSnapshotPayload(containerId, owner.getBlockPos(), List.of(encoded)));
    }

    /**
     * Only ids present in the local schema are decoded; unknown ones are logged and skipped, and
     * the rest of the payload still applies.
     */
    public void applySnapshot(UiSessionSnapshotPayload payload, RegistryAccess registries) {
        owner.ensureNetworkInfrastructure();
        for (EncodedUiSessionData entry : payload.entries()) {
            schema.entry(entry.typeId()).ifPresentOrElse(
                definition -> decodeAndApply(payload.containerId(), definition, entry, registries),
                () -> Synaxis.LOGGER.warn("Ignoring unknown UI session type {} at {}", entry.typeId(), owner.getBlockPos())
            );
        }
    }

    /**
     * Listeners for this container run before the container-independent ones. The result is cached
     * first, so emitInitial replay sees it.
     */
    public void applyCommandResult(BlockCommandResultPayload payload) {
        owner.ensureNetworkInfrastructure();
        UiCommandResult result = UiCommandResult.from(payload);
        publishCommandResult(new ClientCommandResultKey(payload.containerId(), payload.commandId()), result);
        notifyPendingCommandResultListeners(payload.commandId(), result);
    }

    private void publishCommandResult(ClientCommandResultKey key, UiCommandResult result) {
        commandResults.put(key, result);
        List<Consumer<UiCommandResult>> listeners = commandResultListeners.get(key);
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        // Iterating a copy lets a listener close its handle during dispatch without modifying the
        // list being walked.
        List<Consumer<UiCommandResult>> snapshot = List.copyOf(listeners);
        snapshot.forEach(listener -> listener.accept(result));
    }

    /**
     * Throws for a type missing from the schema before registering anything. With emitInitial, any
     * cached value is delivered synchronously after registration. The same listener may be added
     * twice; each close removes one occurrence, and closing again after removal does nothing.
     */
    public <T> AutoCloseable listen(
        int containerId,
        UiSessionType<T> type,
        Consumer<T> listener,
        boolean emitInitial
    ) {
        owner.ensureNetworkInfrastructure();
        schema.entry(type)
            .orElseThrow(() -> new IllegalArgumentException("Unknown UI session type " + type.id()));
        Objects.requireNonNull(listener, "listener");

        ClientSnapshotKey key = new ClientSnapshotKey(containerId, type.id());
        snapshotListeners.computeIfAbsent(key, ignored -> new ArrayList<>()).add(listener);
        if (emitInitial) {
            snapshot(containerId, type).ifPresent(listener);
        }
        return () -> removeSnapshotListener(key, listener);
    }

    /**
     * Defaults emitInitial to true.
     */
    public <T> AutoCloseable listen(int containerId, UiSessionType<T> type, Consumer<T> listener) {
        return listen(containerId, type, listener, true);
    }

    /**
     * Hears decoded values of this type from every container and gets no initial replay.
     */
    public <T> AutoCloseable listenPending(UiSessionType<T> type, Consumer<T> listener) {
        owner.ensureNetworkInfrastructure();
        schema.entry(type)
            .orElseThrow(() -> new IllegalArgumentException("Unknown UI session type " + type.id()));
        Objects.requireNonNull(listener, "listener");
        pendingSnapshotListeners.computeIfAbsent(type.id(), ignored -> new ArrayList<>()).add(listener);
        return () -> removePendingSnapshotListener(type.id(), listener);
    }

    /**
     * The command id is not checked against the schema; any id is accepted.
     */
    public AutoCloseable listenCommandResult(
        int containerId,
        net.minecraft.resources.ResourceLocation commandId,
        Consumer<UiCommandResult> listener,
        boolean emitInitial
    ) {
        owner.ensureNetworkInfrastructure();
        Objects.requireNonNull(commandId, "commandId");
        Objects.requireNonNull(listener, "listener");

        ClientCommandResultKey key = new ClientCommandResultKey(containerId, commandId);
        commandResultListeners.computeIfAbsent(key, ignored -> new ArrayList<>()).add(listener);
        if (emitInitial && commandResults.containsKey(key)) {
            listener.accept(commandResults.get(key));
        }
        return () -> removeCommandResultListener(key, listener);
    }

    /**
     * Without a container id this is the same as listenPendingCommandResult.
     */
    public AutoCloseable listenCommandResult(net.minecraft.resources.ResourceLocation commandId, Consumer<UiCommandResult> listener) {
        return listenPendingCommandResult(commandId, listener);
    }

    public AutoCloseable listenPendingCommandResult(net.minecraft.resources.ResourceLocation commandId, Consumer<UiCommandResult> listener) {
        owner.ensureNetworkInfrastructure();
        Objects.requireNonNull(commandId, "commandId");
        Objects.requireNonNull(listener, "listener");
        pendingCommandResultListeners.computeIfAbsent(commandId, ignored -> new ArrayList<>()).add(listener);
        return () -> removePendingCommandResultListener(commandId, listener);
    }

    /**
     * Empty until a snapshot of this type has been applied for this container. The unchecked cast
     * relies on the value having been decoded by the codec registered under this type id.
     */
    public <T> Optional<T> snapshot(int containerId, UiSessionType<T> type) {
        owner.ensureNetworkInfrastructure();
        ClientSnapshotKey key = new ClientSnapshotKey(containerId, type.id());
        return Optional.ofNullable(castSnapshot(clientSnapshots.get(key)));
    }

    /**
     * Ends a session when the player is offline or removed, or when the owner no longer reports
     * that container as open for them.
     */
    private void expireActiveSessions(ServerLevel level) {
        activeSessions.removeIf(key -> {
            ServerPlayer resolved = level.getServer().getPlayerList().getPlayer(key.playerId());
            return resolved == null || resolved.isRemoved() || !owner.isOpenUiContainer(resolved, key.containerId());
        });
    }

    /**
     * For each pending player: offline or removed is dropped; no open container (-1) is kept until
     * game time passes the deadline; an open container becomes an active session and the pending
     * entry is removed. Because the test is strictly greater, deadline 1020 is kept through tick
     * 1020 and dropped at 1021.
     */
    private void materializePendingSessions(ServerLevel level) {
        long gameTime = level.getGameTime();
        pendingOpenPlayers.entrySet().removeIf(entry -> {
            ServerPlayer resolved = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (resolved == null || resolved.isRemoved()) {
                return true;
            }
            int containerId = owner.openUiContainerId(resolved);
            if (containerId == -1) {
                return gameTime > entry.getValue();
            }
            ServerSessionKey key = new ServerSessionKey(resolved.getUUID(), containerId);
            activeSessions.add(key);
            return true;
        });
    }

    /**
     * Calls every provider with the same context, keeping schema order.
     */
    private List<EncodedUiSessionData> encodeEntries(UiSessionContext context, RegistryAccess registries) {
        List<EncodedUiSessionData> encoded = new ArrayList<>();
        for (UiSessionSchema.Entry<?> entry : schema.entries()) {
            encoded.add(encodeUnchecked(context, entry, registries));
        }
        return encoded;
    }

    /**
     * Lets callers holding an Entry<?> reach encodeEntry, where wildcard capture ties the
     * provider's value type to the codec's.
     */
    private EncodedUiSessionData encodeUnchecked(
        UiSessionContext context,
        UiSessionSchema.Entry<?> entry,
        RegistryAccess registries
    ) {
        return encodeEntry(context, entry, registries);
    }

    private <T> EncodedUiSessionData encodeEntry(
        UiSessionContext context,
        UiSessionSchema.Entry<T> entry,
        RegistryAccess registries
    ) {
        // The provider runs on the server for this player and container.
        T value = entry.snapshotProvider().snapshot(context);
        ByteBuf byteBuf = Unpooled.buffer();
        try {
            // Wrapping with the registries lets codecs that write registry references resolve
            // them.
            RegistryFriendlyByteBuf registryBuf = new RegistryFriendlyByteBuf(byteBuf, registries, ConnectionType.OTHER);
            entry.type().codec().encode(registryBuf, value);
            // Copies the readable bytes into an array owned by the payload, so the buffer can be
            // released below.
            byte[] data = new byte[byteBuf.readableBytes()];
            byteBuf.readBytes(data);
            return new EncodedUiSessionData(entry.type().id(), data);
        } finally {
            // Released in finally, so an exception from the provider or codec still frees the
            // buffer.
            byteBuf.release();
        }
    }

    /**
     * Same wildcard-capture step as encodeUnchecked, for decoding.
     */
    private void decodeAndApply(
        int containerId,
        UiSessionSchema.Entry<?> definition,
        EncodedUiSessionData entry,
        RegistryAccess registries
    ) {
        decodeAndApplyTyped(containerId, definition, entry, registries);
    }

    private <T> void decodeAndApplyTyped(
        int containerId,
        UiSessionSchema.Entry<T> definition,
        EncodedUiSessionData entry,
        RegistryAccess registries
    ) {
        // Wraps the received array without copying it.
        ByteBuf byteBuf = Unpooled.wrappedBuffer(entry.data());
        try {
            RegistryFriendlyByteBuf registryBuf = new RegistryFriendlyByteBuf(byteBuf, registries, ConnectionType.OTHER);
            T value = definition.type().codec().decode(registryBuf);
            ClientSnapshotKey key = new ClientSnapshotKey(containerId, definition.type().id());
            // Cached before notification, so a listener that calls snapshot sees the new value.
            clientSnapshots.put(key, value);
            // Container-specific listeners run before the type-wide pending ones.
            notifySnapshotListeners(key, value);
            notifyPendingSnapshotListeners(definition.type().id(), value);
        } finally {
            byteBuf.release();
        }
    }

    private <T> void notifySnapshotListeners(ClientSnapshotKey key, T value) {
        List<Consumer<?>> listeners = snapshotListeners.get(key);
        if (listeners == null || listeners.isEmpty()) {
            return;
        }

        // Copied for the same reason as in publishCommandResult: close can run during dispatch.
        List<Consumer<?>> snapshot = List.copyOf(listeners);
        for (Consumer<?> listener : snapshot) {
            // Unchecked: listeners under this key were registered through listen with a
            // UiSessionType of this id.
            @SuppressWarnings("unchecked")
            Consumer<T> typed = (Consumer<T>) listener;
            typed.accept(value);
        }
    }

    private <T> void notifyPendingSnapshotListeners(net.minecraft.resources.ResourceLocation typeId, T value) {
        List<Consumer<?>> listeners = pendingSnapshotListeners.get(typeId);
        if (listeners == null || listeners.isEmpty()) {
            return;
        }

        List<Consumer<?>> snapshot = List.copyOf(listeners);
        for (Consumer<?> listener : snapshot) {
            @SuppressWarnings("unchecked")
            Consumer<T> typed = (Consumer<T>) listener;
            typed.accept(value);
        }
    }

    /**
     * These remove helpers drop a key once its list empties, so maps keep no empty lists; a
     * missing key means the handle was already closed.
     */
    private void removeSnapshotListener(ClientSnapshotKey key, Consumer<?> listener) {
        List<Consumer<?>> listeners = snapshotListeners.get(key);
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            snapshotListeners.remove(key);
        }
    }

    private void removePendingSnapshotListener(net.minecraft.resources.ResourceLocation typeId, Consumer<?> listener) {
        List<Consumer<?>> listeners = pendingSnapshotListeners.get(typeId);
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            pendingSnapshotListeners.remove(typeId);
        }
    }

    private void removeCommandResultListener(ClientCommandResultKey key, Consumer<UiCommandResult> listener) {
        List<Consumer<UiCommandResult>> listeners = commandResultListeners.get(key);
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            commandResultListeners.remove(key);
        }
    }

    private void notifyPendingCommandResultListeners(net.minecraft.resources.ResourceLocation commandId, UiCommandResult result) {
        List<Consumer<UiCommandResult>> listeners = pendingCommandResultListeners.get(commandId);
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        List<Consumer<UiCommandResult>> snapshot = List.copyOf(listeners);
        snapshot.forEach(listener -> listener.accept(result));
    }

    private void removePendingCommandResultListener(net.minecraft.resources.ResourceLocation commandId, Consumer<UiCommandResult> listener) {
        List<Consumer<UiCommandResult>> listeners = pendingCommandResultListeners.get(commandId);
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            pendingCommandResultListeners.remove(commandId);
        }
    }

    /**
     * Null passes through unchanged, so snapshot returns an empty Optional for an uncached key.
     */
    @SuppressWarnings("unchecked")
    private static <T> T castSnapshot(Object value) {
        return (T) value;
    }

    /**
     * Records give value equality, so freshly built keys match stored ones.
     */
    private record ServerSessionKey(java.util.UUID playerId, int containerId) {
    }

    private record ClientSnapshotKey(int containerId, net.minecraft.resources.ResourceLocation typeId) {
    }

    private record ClientCommandResultKey(int containerId, net.minecraft.resources.ResourceLocation commandId) {
    }
}
