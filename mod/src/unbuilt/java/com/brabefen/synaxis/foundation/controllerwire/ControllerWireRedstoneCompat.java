package com.brabefen.synaxis.foundation.controllerwire;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class ControllerWireRedstoneCompat {

    private ControllerWireRedstoneCompat() {
    }

    /**
     * Vanilla signal raised by any controller wire signal on either side of the queried face.
     */
    public static int getSignalIncludingControllerWire(Level level, BlockPos queriedPos, Direction queriedDirection) {
        int baseSignal = level.getSignal(queriedPos, queriedDirection);
        ControllerWireNetworkManager manager = ControllerWireNetworkManager.get(level);

        // Wire signals may sit on the neighbouring face that looks back at the queried block,
        // or on the queried face itself; the strongest of these and the vanilla signal wins.
        BlockPos sinkPos = queriedPos.relative(queriedDirection);
        Direction sinkFace = queriedDirection.getOpposite();
        int consumerFaceSignal = manager.getSignalAt(sinkPos, sinkFace);
        int providerFaceSignal = manager.getSignalAt(queriedPos, queriedDirection);

        // For example, vanilla 3 with a wire signal of 7 gives 7.
        return Math.max(baseSignal, Math.max(consumerFaceSignal, providerFaceSignal));
    }
}
