// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus: a plain replacement written from this program's callers.
package net.minecraft.world.level.chunk.status;

/** How far a chunk has been generated; every chunk here is FULL. */
public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0);
    public static final ChunkStatus FULL = new ChunkStatus("full", 1);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    @Override
    public String toString() {
        return name;
    }
}
