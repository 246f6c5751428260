// Stand-in for NeoForge's payload bookkeeping: a plain replacement written from this program's callers.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.registries.GameRegistries;

/**
 * Every payload type registered through a PayloadRegistrar, with its codec and the handler of each
 * side. Delivery stays in this process: a payload is encoded to a buffer, decoded again and handed
 * to the receiving side's handler.
 *
 * The start tells which players stand at each end of the one local connection:
 * {@link #setLocalPlayers(Supplier, Supplier)}. Without it, a payload sent to the server names no
 * player, and one sent to a player names that player.
 */
public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();
    private static volatile Supplier<? extends Player> serverSidePlayer = () -> null;
    private static volatile Supplier<? extends Player> clientSidePlayer = () -> null;
    private static volatile Supplier<RegistryAccess> registryAccess = GameRegistries::registryAccess;

    private NetworkRegistry() {
    }

    /**
     * One registered payload type.
     *
     * @param clientHandler runs when the client receives the payload, or null
     * @param serverHandler runs when the server receives the payload, or null
     */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> clientHandler,
            IPayloadHandler<T> serverHandler, String version) {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> clientHandler,
            IPayloadHandler<T> serverHandler, String version) {
        Registration<T> registration = new Registration<>(type, codec, clientHandler, serverHandler, version);
        if (PAYLOADS.putIfAbsent(type.id(), registration) != null) {
            throw new IllegalStateException("Payload type registered twice: " + type.id());
        }
    }

    /** Every registered payload id. */
    public static java.util.Set<ResourceLocation> ids() {
        return java.util.Set.copyOf(PAYLOADS.keySet());
    }

    /** The registration for this payload id, or null. */
    public static Registration<?> get(ResourceLocation id) {
        return PAYLOADS.get(id);
    }

    /**
     * serverPlayer: the server's player for the local client (named by payloads the client sends);
     * clientPlayer: the client's own player (named by payloads the client receives).
     */
    public static void setLocalPlayers(Supplier<? extends Player> serverPlayer, Supplier<? extends Player> clientPlayer) {
        serverSidePlayer = serverPlayer == null ? () -> null : serverPlayer;
        clientSidePlayer = clientPlayer == null ? () -> null : clientPlayer;
    }

    /** The registries that codecs may read while encoding and decoding. */
    public static void setRegistryAccess(Supplier<RegistryAccess> access) {
        registryAccess = access == null ? GameRegistries::registryAccess : access;
    }

    /** Delivers a payload sent by the local client to the server's handler. */
    public static void deliverToServer(CustomPacketPayload payload) {
        deliver(payload, false, serverSidePlayer.get());
    }

    /**
     * Delivers a payload sent to a player to the client's handler. On a dedicated server there is
     * no client in this process: the payload is only encoded and decoded.
     */
    public static void deliverToClient(CustomPacketPayload payload, Player target) {
        Player local = clientSidePlayer.get();
        deliver(payload, true, local != null ? local : target);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, boolean toClient, Player player) {
        Registration<T> registration = (Registration<T>) PAYLOADS.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Unknown payload type: " + payload.type().id());
        }
        IPayloadHandler<T> handler = toClient ? registration.clientHandler() : registration.serverHandler();
        if (handler == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " cannot be sent to the "
                    + (toClient ? "client" : "server"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess.get(), ConnectionType.NEOFORGE);
        try {
            registration.codec().encode(buf, (T) payload);
            T decoded = registration.codec().decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes()
                        + " bytes unread after decoding");
            }
            if (toClient && FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            handler.handle(decoded, new Context(player, toClient));
        } finally {
            buf.release();
        }
    }

    private record Context(Player player, boolean isClientbound) implements IPayloadContext {
        @Override
        public void reply(CustomPacketPayload payload) {
            if (isClientbound) {
                deliverToServer(payload);
            } else {
                deliverToClient(payload, player);
            }
        }
    }
}
