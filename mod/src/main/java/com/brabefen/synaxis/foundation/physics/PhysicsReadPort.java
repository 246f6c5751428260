/*
 * Read-only source of body views, looked up either by a block in a level or by BodyId, where the
 * BodyId result may be absent.
 */
package com.brabefen.synaxis.foundation.physics;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Read-only access to physics body state.
 */
public interface PhysicsReadPort {
    PhysicsBodyView readSelf(Level level, BlockPos pos);

    Optional<PhysicsBodyView> read(BodyId bodyId);
}
