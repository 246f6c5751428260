// Stand-in for Minecraft: net.minecraft.client.renderer.entity.EntityRendererProvider, a plain replacement written from this program's callers.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/** Makes an entity renderer from the client's rendering context. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** What a renderer may use while it is made; empty here. */
    class Context {
    }
}
