/*
 * Handle for one registration; active() tells whether it still runs.
 */
package com.brabefen.synaxis.foundation.physics.event;

import net.minecraft.resources.ResourceLocation;

public interface PhysicsSubstepSubscription extends AutoCloseable {
    ResourceLocation id();

    PhysicsSubstepPhase phase();

    boolean active();

    /**
     * Redeclared without a checked exception, so closing needs no catch.
     */
    @Override
    void close();
}
