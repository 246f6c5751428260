// Stand-in for Minecraft: net.minecraft.client.renderer.entity.EntityRenderDispatcher, a plain replacement written from this program's callers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;
import org.joml.Quaternionf;

/** Keeps the camera the entities are drawn for; draws nothing. */
public class EntityRenderDispatcher {
    public Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();

    /** Takes the camera for the coming frame, and with it the orientation that faces it. */
    public void prepare(Camera camera) {
        this.camera = camera;
        this.cameraOrientation = new Quaternionf(camera.rotation());
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }
}
