/*
 * Finds the physics body an entity rides at a partial tick; EMPTY never finds one.
 */
package com.brabefen.synaxis.foundation.physics.render;

import java.util.Optional;

import net.minecraft.world.entity.Entity;

public interface PhysicsMountLookup {
    PhysicsMountLookup EMPTY = (entity, partialTicks) -> Optional.empty();

    Optional<MountedBodyView> mountedBody(Entity entity, float partialTicks);
}
