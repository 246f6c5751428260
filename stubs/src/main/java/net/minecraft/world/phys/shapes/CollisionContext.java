// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: a plain replacement written from this program's callers.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who a shape is asked for: an entity, or nobody (empty()). */
public interface CollisionContext {
    CollisionContext EMPTY = () -> null;

    static CollisionContext empty() {
        return EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return () -> entity;
    }

    /** The entity the shape is asked for, or null. */
    Entity getEntity();
}
