/*
 * Holds the commands one block entity accepts and runs them on the server. execute looks up a
 * network payload's id, decodes its bytes with the key's codec, runs the handler, marks the owner
 * changed and sends the player an accepted or rejected result. invoke skips decoding and result
 * packets for callers already on the server. Each run builds a fresh CommandContext, so handlers
 * share only the owner's state.
 */
package com.brabefen.synaxis.foundation.command;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.network.BlockCommandPayload;
import com.brabefen.synaxis.foundation.network.BlockCommandResultPayload;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.state.StateKey;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.connection.ConnectionType;

public final class CommandRegistry {

    private final NetworkBlockEntityAccess owner;
    /**
     * Keyed by command id; the linked map keeps registration order.
     */
    private final Map<ResourceLocation, Entry<?>> commands = new LinkedHashMap<>();

    public CommandRegistry(NetworkBlockEntityAccess owner) {
        this.owner = owner;
    }

    public <T> void register(CommandKey<T> key, CommandHandler<T> handler) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(handler, "handler");
        // putIfAbsent keeps the first handler, so registering an id twice throws instead of
        // replacing it.
        if (commands.putIfAbsent(key.id(), new Entry<>(key, handler)) != null)
            throw new IllegalArgumentException("Duplicate command key " + key.id());
    }

    public <T> void registerSetField(CommandKey<T> commandKey, StateKey<T> stateKey) {
        // The handler rejects the edit through requireEditable before writing, so the value is
        // stored only if every check passes.
        register(commandKey, (context, value) -> {
            context.requireEditable(stateKey);
            context.blockEntity().state().set(stateKey, value);
        });
    }

    public boolean contains(ResourceLocation id) {
        return commands.containsKey(id);
    }

    public void execute(BlockCommandPayload payload, ServerPlayer player) {
        Entry<?> entry = commands.get(payload.commandId());
        // Unknown ids get a rejected result instead of an exception, so the client still receives
        // a reply.
        if (entry == null) {
            Synaxis.LOGGER.warn("Ignoring unknown NetworkBlockEntityAccess command {}", payload.commandId());
            sendResult(payload, player, false, "Unknown command");
            return;
        }
        try {
            entry.execute(owner, payload, player, player.level().registryAccess());
            // Reached only when decoding and the handler both completed, so a rejected command
            // leaves the block unmarked.
            owner.setChanged();
            sendResult(payload, player, true, "");
        } catch (RuntimeException exception) {
            Synaxis.LOGGER.warn("Failed to execute NetworkBlockEntityAccess command {} at {}", payload.commandId(), payload.pos(), exception);
            sendResult(payload, player, false, resultMessage(exception));
        }
    }

    /**
     * Invokes a command directly on the server, bypassing network serialization.
     * Does nothing when the player is not a server player.
     */
    public <T> void invoke(Player player, CommandKey<T> key, T value) {
        if (player instanceof ServerPlayer sp) {
            // Called outside the try, so an unregistered key throws IllegalArgumentException to
            // the caller instead of being logged.
            var entry = require(key);
            try {
                // A direct call has no container, so -1 is passed as the container id.
                entry.invoke(owner, sp, value, -1);
                owner.setChanged();
            } catch (RuntimeException exception) {
                Synaxis.LOGGER.warn("Failed to invoke NetworkBlockEntityAccess command {} at {}", key.id(), owner.getBlockPos(), exception);
            }
            return;
        }
    }

    @SuppressWarnings("unchecked")
    public void invokeUnchecked(Player player, CommandKey<?> key, Object value) {
        // The cast is unchecked, so the value's type is not verified here.
        invoke(player, (CommandKey<Object>) key, value);
    }

    @SuppressWarnings("unchecked")
    private <T> Entry<T> require(CommandKey<T> key) {
        Entry<?> entry = commands.get(key.id());
        if (entry == null) {
            throw new IllegalArgumentException("Unknown NetworkBlockEntityAccess command " + key.id());
        }
        return (Entry<T>) entry;
    }

    private void sendResult(BlockCommandPayload payload, ServerPlayer player, boolean accepted, String message) {
        SynaxisPackets.sendCommandResult(player, new BlockCommandResultPayload(payload.containerId(), payload.pos(), payload.commandId(), accepted, message));
    }

    private static String resultMessage(RuntimeException exception) {
        String message = exception.getMessage();
        // A null or blank message falls back to the simple class name, e.g. a bare new
        // IllegalStateException() reports "IllegalStateException".
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    /**
     * Ties a key to a handler of the same T, so decoded values reach the handler without casts.
     */
    private record Entry<T>(CommandKey<T> key, CommandHandler<T> handler) {
        void execute(NetworkBlockEntityAccess owner, BlockCommandPayload payload, ServerPlayer player, RegistryAccess registries) {
            // Releasing in finally frees the buffer even when decoding or the handler throws.
            ByteBuf byteBuf = Unpooled.wrappedBuffer(payload.data());
            try {
                // The player's level registries let the codec decode registry-backed values.
                RegistryFriendlyByteBuf registryBuf = new RegistryFriendlyByteBuf(byteBuf, registries, ConnectionType.OTHER);
                T value = key.codec().decode(registryBuf);
                invoke(owner, player, value, payload.containerId());
            } finally {
                byteBuf.release();
            }
        }

        void invoke(NetworkBlockEntityAccess owner, ServerPlayer player, T value, int containerId) {
            handler.handle(new CommandContext(player, owner, containerId), value);
        }
    }
}
