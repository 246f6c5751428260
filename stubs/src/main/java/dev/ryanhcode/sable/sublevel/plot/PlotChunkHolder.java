// Stand-in for Sable's dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.world.level.ChunkPos;

/** A loaded chunk of a plot: a chunk that holds at least one of the body's blocks. */
public class PlotChunkHolder {
    private final ChunkPos pos;
    private int blockCount;

    public PlotChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public int getBlockCount() {
        return blockCount;
    }

    void adjustBlockCount(int delta) {
        blockCount += delta;
    }
}
