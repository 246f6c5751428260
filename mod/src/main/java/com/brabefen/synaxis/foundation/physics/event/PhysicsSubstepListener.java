/*
 * Callback handed the context each time its phase is dispatched.
 */
package com.brabefen.synaxis.foundation.physics.event;

@FunctionalInterface
public interface PhysicsSubstepListener {
    void onSubstep(PhysicsSubstepContext context);
}
