// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: a plain replacement written from this program's callers.
package net.minecraft.network;

import java.util.function.Function;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;
import net.neoforged.neoforge.network.connection.ConnectionType;

/** A FriendlyByteBuf that also carries the registries, for codecs that write registry elements. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;
    private final ConnectionType connectionType;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess, ConnectionType connectionType) {
        super(source);
        this.registryAccess = registryAccess;
        this.connectionType = connectionType;
    }

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        this(source, registryAccess, null);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public static Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registryAccess) {
        return buf -> new RegistryFriendlyByteBuf(buf, registryAccess);
    }

    public static Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registryAccess, ConnectionType connectionType) {
        return buf -> new RegistryFriendlyByteBuf(buf, registryAccess, connectionType);
    }
}
