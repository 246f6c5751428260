/*
 * Builds six thin face boxes once at class load, keyed by direction, and hands out those shared
 * boxes by lookup.
 */
package com.brabefen.synaxis.foundation.controllerwire.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * One thin box per block face, 1/16 deep inside the unit cube. For example, NORTH is
 * (0,0,0)-(1,1,1/16) and UP is (0,15/16,0)-(1,1,1).
 */
final class ControllerWireFaceOutlines {
    private static final double DEPTH = 1 / 16.0;
    private static final Map<Direction, AABB> OUTLINES = new EnumMap<>(Direction.class);

    static {
        for (Direction direction : Direction.values()) {
            // A positive step moves the minimum to 15/16 on that axis, a negative step moves the
            // maximum to 1/16, and zero-step axes span 0 to 1; EAST (stepX 1) gives x from 15/16
            // to 1.
            double minX = direction.getStepX() > 0 ? 1 - DEPTH : 0;
            double minY = direction.getStepY() > 0 ? 1 - DEPTH : 0;
            double minZ = direction.getStepZ() > 0 ? 1 - DEPTH : 0;
            double maxX = direction.getStepX() < 0 ? DEPTH : 1;
            double maxY = direction.getStepY() < 0 ? DEPTH : 1;
            double maxZ = direction.getStepZ() < 0 ? DEPTH : 1;
            OUTLINES.put(direction, new AABB(minX, minY, minZ, maxX, maxY, maxZ));
        }
    }

    private ControllerWireFaceOutlines() {
    }

    static AABB outline(Direction direction) {
        // The static block fills every Direction value, so a direction always maps to a box.
        return OUTLINES.get(direction);
    }
}
