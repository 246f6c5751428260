/*
 * Body lookup that adds a register step.
 */
package com.brabefen.synaxis.foundation.physics;

public interface PhysicsBackend extends PhysicsBodyLookup {
    void register();
}
