// Stand-in for Minecraft: net.minecraft.client.multiplayer.ClientPacketListener, a plain replacement written from this program's callers.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

/** The client's side of a connection to a server; no network is opened. */
public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }
}
