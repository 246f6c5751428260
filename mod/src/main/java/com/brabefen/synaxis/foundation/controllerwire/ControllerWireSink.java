/*
 * Packs a sink's block position and face index so that equal targets compare equal inside hash
 * sets.
 */
package com.brabefen.synaxis.foundation.controllerwire;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record ControllerWireSink(long position, int direction) {

    public static ControllerWireSink of(BlockPos pos, Direction direction) {
        return new ControllerWireSink(pos.asLong(), direction.get3DDataValue());
    }

}
