// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: a plain replacement written from this program's callers.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/** The chunk holders of a server level by packed chunk position. Nothing is loaded from or saved to disk. */
public class ChunkMap {
    private final Map<Long, ChunkHolder> visibleChunks = new HashMap<>();

    public ChunkHolder getVisibleChunkIfPresent(long packedPos) {
        return visibleChunks.get(packedPos);
    }

    public ChunkHolder getOrCreateHolder(ChunkPos pos) {
        return visibleChunks.computeIfAbsent(pos.toLong(), k -> new ChunkHolder(pos));
    }

    protected boolean saveChunkIfNeeded(ChunkHolder holder) {
        return false;
    }

    protected void processUnloads(java.util.function.BooleanSupplier hasMoreTime) {
    }

    /** An entity tracked for players: the connections that see it. Nothing is sent. */
    class TrackedEntity {
        private final ServerEntity serverEntity;
        private final Entity entity;
        private final Set<ServerPlayerConnection> seenBy = new HashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
            this.serverEntity = new ServerEntity((ServerLevel) entity.level(), entity);
        }

        /** Checks whether the player sees the entity; no range is tracked here. */
        void updatePlayer(ServerPlayer player) {
        }
    }
}
