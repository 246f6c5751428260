// Stand-in for Minecraft: net.minecraft.client.multiplayer.ClientLevel, a plain replacement written from this program's callers.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The client's copy of a level, with the renderer that draws it and its connection's registries. */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final LevelRenderer levelRenderer;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, LevelRenderer levelRenderer) {
        super(dimension, true, connection == null ? null : connection.registryAccess());
        this.connection = connection;
        this.levelRenderer = levelRenderer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public LevelRenderer levelRenderer() {
        return levelRenderer;
    }
}
