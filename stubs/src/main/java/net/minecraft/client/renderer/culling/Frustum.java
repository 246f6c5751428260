// Stand-in for Minecraft: net.minecraft.client.renderer.culling.Frustum, a plain replacement written from this program's callers.
package net.minecraft.client.renderer.culling;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/** The view volume from a model-view and a projection matrix, offset by a camera position. */
public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();
    private final Matrix4f matrix = new Matrix4f();
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f frustum, Matrix4f projection) {
        projection.mul(frustum, matrix);
        intersection.set(matrix);
    }

    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    /** True when the box (in world coordinates) is at least partly inside the view volume. */
    public boolean isVisible(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return intersection.testAab((float) (minX - camX), (float) (minY - camY), (float) (minZ - camZ),
                (float) (maxX - camX), (float) (maxY - camY), (float) (maxZ - camZ));
    }
}
