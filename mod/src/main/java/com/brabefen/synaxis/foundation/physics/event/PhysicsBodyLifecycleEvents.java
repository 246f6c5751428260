/*
 * Lets callers subscribe to physics body lifecycle notifications under a resource id and an
 * integer priority, and drop them again by id. Each registration returns a subscription that
 * reports whether it is still live and can be closed.
 */
package com.brabefen.synaxis.foundation.physics.event;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public interface PhysicsBodyLifecycleEvents {

    /**
     * Used when no bus is available: register only checks the listener for null, stores nothing,
     * and returns a handle that is already inactive and whose close does nothing.
     */
    PhysicsBodyLifecycleEvents EMPTY = new PhysicsBodyLifecycleEvents() {
        @Override
        public PhysicsBodyLifecycleSubscription register(ResourceLocation id, int priority, PhysicsBodyLifecycleListener listener) {
            Objects.requireNonNull(listener, "listener");
            return new PhysicsBodyLifecycleSubscription() {
                @Override
                public ResourceLocation id() {
                    return id;
                }

                @Override
                public boolean active() {
                    return false;
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public void unregister(ResourceLocation id) {
        }
    };

    PhysicsBodyLifecycleSubscription register(ResourceLocation id, int priority, PhysicsBodyLifecycleListener listener);

    /**
     * Registers at priority 0; on PhysicsBodyLifecycleEventBus, negative priorities run before it
     * and positive ones after.
     */
    default PhysicsBodyLifecycleSubscription register(ResourceLocation id, PhysicsBodyLifecycleListener listener) {
        return register(id, 0, listener);
    }

    void unregister(ResourceLocation id);

}
