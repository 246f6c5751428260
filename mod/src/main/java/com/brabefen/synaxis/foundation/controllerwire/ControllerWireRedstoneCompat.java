/*
 * Merges controller-wire signals into vanilla redstone queries. The vanilla level signal is
 * computed first, and the wire network is consulted only when that signal is below 15. The wire
 * signal is looked up at two faces, and the larger value is used.
 */
package com.brabefen.synaxis.foundation.controllerwire;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class ControllerWireRedstoneCompat {
    private ControllerWireRedstoneCompat() {
    }

    public static int getSignalIncludingControllerWire(Level level, BlockPos queriedPos, Direction queriedDirection) {
        return getSignalIncludingControllerWire(
                level,
                queriedPos,
                queriedDirection,
                level.getSignal(queriedPos, queriedDirection)
        );
    }

    public static int getSignalIncludingControllerWire(
            Level level,
            BlockPos queriedPos,
            Direction queriedDirection,
            int baseSignal
    ) {
        // 15 is the redstone maximum, so the wire lookup cannot raise the result and is skipped.
        if (baseSignal >= 15) {
            return baseSignal;
        }
        return Math.max(baseSignal, getControllerWireSignal(level, queriedPos, queriedDirection));
    }

    public static int getControllerWireSignal(Level level, BlockPos queriedPos, Direction queriedDirection) {
        ControllerWireNetworkManager manager = ControllerWireNetworkManager.get(level);
        // If the manager reports no runtime signals, the two per-face lookups below are skipped.
        if (!manager.hasRuntimeSignals()) {
            return 0;
        }

        // For a query at P toward NORTH, this checks the block north of P on its SOUTH face, then
        // P's own NORTH face.
        BlockPos sinkPos = queriedPos.relative(queriedDirection);
        Direction sinkFace = queriedDirection.getOpposite();
        int consumerFaceSignal = manager.getSignalAt(sinkPos, sinkFace);
        int providerFaceSignal = manager.getSignalAt(queriedPos, queriedDirection);
        return Math.max(consumerFaceSignal, providerFaceSignal);
    }
}
