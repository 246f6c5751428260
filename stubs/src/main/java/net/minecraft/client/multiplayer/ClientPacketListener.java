// Stand-in for Minecraft: net.minecraft.client.multiplayer.ClientPacketListener, a plain replacement written from this program's callers.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;

/** The client's side of a connection to a server, with the registries the server sent; no network is opened. */
public class ClientPacketListener {
    private final Minecraft minecraft;
    private final RegistryAccess registryAccess;

    public ClientPacketListener(Minecraft minecraft, RegistryAccess registryAccess) {
        this.minecraft = minecraft;
        this.registryAccess = registryAccess;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
