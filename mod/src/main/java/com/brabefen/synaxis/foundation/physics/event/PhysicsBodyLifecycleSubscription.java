/*
 * Handle for one registration; close throws no checked exception, so try-with-resources needs no
 * catch.
 */
package com.brabefen.synaxis.foundation.physics.event;

import net.minecraft.resources.ResourceLocation;

public interface PhysicsBodyLifecycleSubscription extends AutoCloseable {

    ResourceLocation id();

    boolean active();

    @Override
    void close();
}
