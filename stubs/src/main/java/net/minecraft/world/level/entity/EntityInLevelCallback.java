// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityInLevelCallback: a plain replacement written from this program's callers.
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

/** Told when an entity in a level moves or is removed. */
public interface EntityInLevelCallback {
    EntityInLevelCallback NULL = new EntityInLevelCallback() {
        @Override
        public void onMove() {
        }

        @Override
        public void onRemove(Entity.RemovalReason reason) {
        }
    };

    void onMove();

    void onRemove(Entity.RemovalReason reason);
}
