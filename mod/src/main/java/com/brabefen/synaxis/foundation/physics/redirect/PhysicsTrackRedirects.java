/*
 * Opens an OwnerTrackSession for an owner key and a redirect listener; a block position can serve
 * as the key.
 */
package com.brabefen.synaxis.foundation.physics.redirect;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Objects;

public interface PhysicsTrackRedirects {

    /**
     * Null arguments still fail fast here, but every open returns the shared NOOP session.
     */
    PhysicsTrackRedirects EMPTY = new PhysicsTrackRedirects() {
        @Override
        public OwnerTrackSession open(Object ownerKey, PhysicsRedirectListener listener) {
            Objects.requireNonNull(ownerKey, "ownerKey");
            Objects.requireNonNull(listener, "listener");
            return OwnerTrackSession.NOOP;
        }
    };

    OwnerTrackSession open(Object ownerKey, PhysicsRedirectListener listener);

    /**
     * The cast selects the Object overload; without it this call would resolve back to this method
     * and recurse until the stack overflows.
     */
    default OwnerTrackSession open(WorldBlockPos ownerPos, PhysicsRedirectListener listener) {
        return open((Object) ownerPos, listener);
    }
}
