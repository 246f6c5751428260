// Stand-in for Sable's dev.ryanhcode.sable.companion.math.BoundingBox3ic: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.companion.math;

/** A read-only integer box; both corners inclusive. */
public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();

    /** Number of cells in the box, 0 when the box is empty (a max below its min). */
    default long volume() {
        long dx = (long) maxX() - minX() + 1;
        long dy = (long) maxY() - minY() + 1;
        long dz = (long) maxZ() - minZ() + 1;
        return dx <= 0 || dy <= 0 || dz <= 0 ? 0 : dx * dy * dz;
    }

    default boolean contains(int x, int y, int z) {
        return x >= minX() && x <= maxX() && y >= minY() && y <= maxY() && z >= minZ() && z <= maxZ();
    }
}
