// Stand-in for Minecraft: net.minecraft.client.renderer.entity.EntityRenderDispatcher, a plain replacement written from this program's callers.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

/**
 * Keeps the camera the entities are drawn for and one renderer per entity type, made anew on each
 * resource reload; draws nothing.
 */
public class EntityRenderDispatcher {
    public Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();

    /** Takes the camera for the coming frame, and with it the orientation that faces it. */
    public void prepare(Camera camera) {
        this.camera = camera;
        this.cameraOrientation = new Quaternionf(camera.rotation());
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    /** Makes the renderers from the registered providers (no resources are loaded here). */
    public void onResourceManagerReload() {
        renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context());
    }

    /** The renderer for the entity's type, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }
}
