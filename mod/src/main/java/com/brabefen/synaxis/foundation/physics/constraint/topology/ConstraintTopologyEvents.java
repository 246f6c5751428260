/*
 * The registration side of topology events: listeners are added under an id with a priority, which
 * defaults to 0, and are removed by id. EMPTY accepts registrations but never stores or calls
 * them.
 */
package com.brabefen.synaxis.foundation.physics.constraint.topology;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public interface ConstraintTopologyEvents {
    ConstraintTopologySubscription register(ResourceLocation id, int priority, ConstraintTopologyListener listener);

    default ConstraintTopologySubscription register(ResourceLocation id, ConstraintTopologyListener listener) {
        return register(id, 0, listener);
    }

    void unregister(ResourceLocation id);

    ConstraintTopologyEvents EMPTY = new ConstraintTopologyEvents() {
        @Override
        public ConstraintTopologySubscription register(ResourceLocation id, int priority, ConstraintTopologyListener listener) {
            // Null arguments are still rejected here, as the real bus rejects them.
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(listener, "listener");
            // The handle carries the caller's id, but it is never attached to any dispatch list.
            return new ConstraintTopologySubscription() {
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
                    // Empty-dispatcher registrations are always inactive.
                }
            };
        }

        @Override
        public void unregister(ResourceLocation id) {
            // No listeners exist for the empty dispatcher.
        }
    };
}
