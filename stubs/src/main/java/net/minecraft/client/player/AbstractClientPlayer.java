// Stand-in for Minecraft: net.minecraft.client.player.AbstractClientPlayer, a plain replacement written from this program's callers.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** A player as seen by the client. */
public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    protected AbstractClientPlayer(ClientLevel clientLevel, UUID uuid, String name) {
        super(clientLevel, uuid, name);
        this.clientLevel = clientLevel;
    }
}
