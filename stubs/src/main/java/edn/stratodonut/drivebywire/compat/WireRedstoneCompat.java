// Stand-in for Drive By Wire's edn.stratodonut.drivebywire.compat.WireRedstoneCompat: a plain replacement written from this program's callers.
package edn.stratodonut.drivebywire.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** Drive By Wire's redstone reads that also count its wires. No wire of its own is here. */
public final class WireRedstoneCompat {
    private WireRedstoneCompat() {
    }

    /** The signal the block at pos sends in direction, as the level reads it. */
    public static int getSignalIncludingReverseWire(Level level, BlockPos pos, Direction direction) {
        return level.getSignal(pos, direction);
    }
}
