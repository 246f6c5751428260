// Stand-in for Sable's dev.ryanhcode.sable.companion.math.BoundingBox3d: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.companion.math;

import org.joml.Matrix4dc;
import org.joml.Vector3d;

/** A mutable box in world space. */
public class BoundingBox3d implements BoundingBox3dc {
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    public BoundingBox3d() {
    }

    public BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        set(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public BoundingBox3d set(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        return this;
    }

    /**
     * The world box around the cells of an integer box (each cell spans one unit) carried by a
     * model-to-world matrix: the eight corners are transformed and enclosed.
     */
    public BoundingBox3d setTransformed(BoundingBox3ic cells, Matrix4dc modelToWorld) {
        double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        Vector3d corner = new Vector3d();
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? cells.minX() : cells.maxX() + 1.0,
                    (i & 2) == 0 ? cells.minY() : cells.maxY() + 1.0,
                    (i & 4) == 0 ? cells.minZ() : cells.maxZ() + 1.0);
            modelToWorld.transformPosition(corner);
            lo[0] = Math.min(lo[0], corner.x);
            lo[1] = Math.min(lo[1], corner.y);
            lo[2] = Math.min(lo[2], corner.z);
            hi[0] = Math.max(hi[0], corner.x);
            hi[1] = Math.max(hi[1], corner.y);
            hi[2] = Math.max(hi[2], corner.z);
        }
        return set(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]);
    }

    @Override
    public double minX() {
        return minX;
    }

    @Override
    public double minY() {
        return minY;
    }

    @Override
    public double minZ() {
        return minZ;
    }

    @Override
    public double maxX() {
        return maxX;
    }

    @Override
    public double maxY() {
        return maxY;
    }

    @Override
    public double maxZ() {
        return maxZ;
    }

    @Override
    public String toString() {
        return "BoundingBox3d[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
