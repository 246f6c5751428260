/*
 * Opens a tracking session for an owner position whose redirects go to the given listener.
 */
package com.brabefen.synaxis.foundation.physics.redirect;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Objects;

public interface PhysicsTrackRedirects {
    OwnerTrackSession open(WorldBlockPos ownerPos, PhysicsRedirectListener listener);

    /**
     * EMPTY still rejects a null listener but returns the shared NOOP session.
     */
    PhysicsTrackRedirects EMPTY = new PhysicsTrackRedirects() {
        @Override
        public OwnerTrackSession open(WorldBlockPos ownerPos, PhysicsRedirectListener listener) {
            Objects.requireNonNull(listener, "listener");
            return OwnerTrackSession.NOOP;
        }
    };
}
