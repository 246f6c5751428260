// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.ChunkSerializer: a plain replacement written from this program's callers.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.world.level.ChunkPos;

/** Chunk reading helpers; here only the error log of a chunk that failed to read. */
public final class ChunkSerializer {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(ChunkSerializer.class);

    private ChunkSerializer() {
    }

    public static void logErrors(ChunkPos chunkPos, int chunkVersion, String message) {
        LOGGER.error("Recoverable errors when loading chunk {} (data version {}): {}", chunkPos, chunkVersion, message);
    }
}
