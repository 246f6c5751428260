// Stand-in for Minecraft: net.minecraft.client.player.LocalPlayer, a plain replacement written from this program's callers.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

/** The player this client controls, with its connection and the view-bobbing angles. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public float xBob;
    public float yBob;
    public float xBobO;
    public float yBobO;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, UUID uuid, String name) {
        super(level, uuid, name);
        this.minecraft = minecraft;
        this.connection = connection;
    }
}
