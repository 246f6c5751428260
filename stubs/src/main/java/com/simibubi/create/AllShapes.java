// Stand-in for Create's com.simibubi.create.AllShapes: a plain replacement written from this program's callers.
package com.simibubi.create;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Shared block shapes. */
public final class AllShapes {
    /** A disc 12 wide and 4 thick around the axis, centred in the block. */
    public static final AxisShaper SMALL_GEAR = AxisShaper.of(2, 6, 2, 14, 10, 14);

    private AllShapes() {
    }

    /** One shape per axis, made from the shape for the Y axis (in 1/16 block units). */
    public static final class AxisShaper {
        private final Map<Direction.Axis, VoxelShape> shapes = new EnumMap<>(Direction.Axis.class);

        private AxisShaper() {
        }

        public static AxisShaper of(double x1, double y1, double z1, double x2, double y2, double z2) {
            AxisShaper shaper = new AxisShaper();
            shaper.shapes.put(Direction.Axis.Y, Block.box(x1, y1, z1, x2, y2, z2));
            shaper.shapes.put(Direction.Axis.X, Block.box(y1, x1, z1, y2, x2, z2));
            shaper.shapes.put(Direction.Axis.Z, Block.box(x1, z1, y1, x2, z2, y2));
            return shaper;
        }

        public VoxelShape get(Direction.Axis axis) {
            return shapes.get(axis);
        }

        public VoxelShape get(Direction direction) {
            return get(direction.getAxis());
        }
    }
}
