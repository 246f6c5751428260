/*
 * Identifies a physics body by dimension and UUID. A fixed GROUND_UUID marks each dimension's
 * ground body, and isGround compares only the UUID.
 */
package com.brabefen.synaxis.foundation.physics;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record BodyId(
        ResourceKey<Level> dimension,
        UUID id
) {
    public static final UUID GROUND_UUID = new UUID(0L, 0L);

    public static BodyId ground(ResourceKey<Level> dimension) {
        return new BodyId(dimension, GROUND_UUID);
    }

    public boolean isGround() {
        return GROUND_UUID.equals(id);
    }
}
