// Stand-in for Minecraft: net.minecraft.client.renderer.entity.EntityRenderer, a plain replacement written from this program's callers.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/** Draws one kind of entity; made from the client's rendering context. Nothing is drawn here. */
public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }
}
