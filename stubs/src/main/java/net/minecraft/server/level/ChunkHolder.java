// Stand-in for Minecraft's net.minecraft.server.level.ChunkHolder: a plain replacement written from this program's callers.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

/** The server's handle on one loaded chunk position. */
public class ChunkHolder {
    private final ChunkPos pos;

    public ChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }
}
