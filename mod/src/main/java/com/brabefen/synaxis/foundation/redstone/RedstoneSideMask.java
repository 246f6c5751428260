/*
 * Selects which block faces a side input listens on: none, all six faces, or exactly one face.
 */
package com.brabefen.synaxis.foundation.redstone;

import net.minecraft.core.Direction;

public enum RedstoneSideMask {
    NONE,
    ALL,
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST;

    public boolean test(Direction direction) {
        // A null direction never matches, not even for ALL.
        if (direction == null) {
            return false;
        }
        return switch (this) {
            case NONE -> false;
            case ALL -> true;
            case DOWN -> direction == Direction.DOWN;
            case UP -> direction == Direction.UP;
            case NORTH -> direction == Direction.NORTH;
            case SOUTH -> direction == Direction.SOUTH;
            case WEST -> direction == Direction.WEST;
            case EAST -> direction == Direction.EAST;
        };
    }

    public static RedstoneSideMask of(Direction direction) {
        // Maps a face to its single-side mask; NONE and ALL are never produced here.
        return switch (direction) {
            case DOWN -> DOWN;
            case UP -> UP;
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
        };
    }
}
