/*
 * Event payload giving the level, body and reason of one lifecycle change; the compact constructor
 * throws NullPointerException on any null component.
 */
package com.brabefen.synaxis.foundation.physics.event;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;

public record PhysicsBodyLifecycleContext(
        ServerLevel level,
        BodyId bodyId,
        PhysicsBodyLifecycleReason reason
) {

    public PhysicsBodyLifecycleContext {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(reason, "reason");
    }

}
