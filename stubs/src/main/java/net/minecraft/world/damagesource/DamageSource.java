// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: a plain replacement written from this program's callers.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/**
 * Where damage comes from: the entity responsible for it, if any.
 */
public class DamageSource {
    private final Entity entity;

    public DamageSource(Entity entity) {
        this.entity = entity;
    }

    /** The entity responsible for the damage, or null. */
    public Entity getEntity() {
        return entity;
    }
}
