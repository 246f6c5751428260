/*
 * Identifies one face of one block by its packed position and 3D direction index, compared by
 * value.
 */
package com.brabefen.synaxis.foundation.controllerwire;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record ControllerWireBlockFace(long pos, int direction) {

    public static ControllerWireBlockFace of(BlockPos pos, Direction direction) {
        return new ControllerWireBlockFace(pos.asLong(), direction.get3DDataValue());
    }
}
