/*
 * Declares how code subscribes listeners to a physics substep phase by id, with an optional
 * priority, and removes them again by id and phase.
 */
package com.brabefen.synaxis.foundation.physics.event;

import net.minecraft.resources.ResourceLocation;

public interface PhysicsSubstepEvents {
    PhysicsSubstepSubscription register(ResourceLocation id, PhysicsSubstepPhase phase, int priority, PhysicsSubstepListener listener);

    /**
     * Priority defaults to 0; in the event bus, lower numbers run first.
     */
    default PhysicsSubstepSubscription register(ResourceLocation id, PhysicsSubstepPhase phase, PhysicsSubstepListener listener) {
        return register(id, phase, 0, listener);
    }

    void unregister(ResourceLocation id, PhysicsSubstepPhase phase);

    /**
     * EMPTY accepts every registration but never stores or calls the listener; the handle it
     * returns always reports inactive and its close does nothing.
     */
    public static final PhysicsSubstepEvents EMPTY = new PhysicsSubstepEvents() {
        @Override
        public PhysicsSubstepSubscription register(
                ResourceLocation id,
                PhysicsSubstepPhase phase,
                int priority,
                PhysicsSubstepListener listener
        ) {
            return new PhysicsSubstepSubscription() {
                @Override public ResourceLocation id() { return id; }
                @Override public PhysicsSubstepPhase phase() { return phase; }
                @Override public boolean active() { return false; }
                @Override public void close() {}
            };
        }

        @Override
        public void unregister(ResourceLocation id, PhysicsSubstepPhase phase) {
        }
    };
}
