// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: a plain replacement written from this program's callers.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

/** Makers of shapes; block() and empty() are shared instances. */
public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    private Shapes() {
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        }
        // Only an exactly zero size gives EMPTY here. Minecraft also treats a side shorter than
        // 1.0E-7 as empty.
        if (minX == maxX || minY == maxY || minZ == maxZ) {
            return EMPTY;
        }
        if (minX == 0 && minY == 0 && minZ == 0 && maxX == 1 && maxY == 1 && maxZ == 1) {
            return BLOCK;
        }
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    public static VoxelShape create(AABB box) {
        return box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /** The union of the shapes (kept as the list of their boxes). */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        // Boxes are only concatenated, so overlaps and repeats stay. Minecraft merges the union
        // into new boxes.
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape other : others) {
            boxes.addAll(other.toAabbs());
        }
        return new VoxelShape(boxes);
    }

    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
