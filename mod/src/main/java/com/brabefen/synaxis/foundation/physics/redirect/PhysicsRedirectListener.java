/*
 * Callback handed an OwnerRedirectContext for each redirect reported to it.
 */
package com.brabefen.synaxis.foundation.physics.redirect;

@FunctionalInterface
public interface PhysicsRedirectListener {
    void onRedirect(OwnerRedirectContext context);
}
