/*
 * Per-step callback that a body runtime runs with the step context.
 */
package com.brabefen.synaxis.foundation.physics;

@FunctionalInterface
public interface PhysicsControl {
    void tick(PhysicsStepContext context);
}
