// Stand-in for Minecraft's net.minecraft.server.level.ServerEntity: a plain replacement written from this program's callers.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;

/** The server's sending side of one tracked entity; nothing is sent here. */
public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;

    public ServerEntity(ServerLevel level, Entity entity) {
        this.level = level;
        this.entity = entity;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Entity getEntity() {
        return entity;
    }

    /** Starts showing the entity to a player; nothing is sent here. */
    public void addPairing(ServerPlayer player) {
    }

    public void removePairing(ServerPlayer player) {
    }
}
