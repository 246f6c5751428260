// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityEvent: a plain replacement written from this program's callers.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/**
 * An event about one entity, posted on NeoForge.EVENT_BUS.
 */
public abstract class EntityEvent extends Event {
    private final Entity entity;

    protected EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
