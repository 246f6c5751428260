/*
 * Handle for one listener registration; close ends it without throwing a checked exception.
 */
package com.brabefen.synaxis.foundation.physics.constraint.topology;

import net.minecraft.resources.ResourceLocation;

public interface ConstraintTopologySubscription extends AutoCloseable {
    ResourceLocation id();

    boolean active();

    @Override
    void close();
}
