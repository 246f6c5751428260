/*
 * Names the points in a physics substep where listeners run; the two control phases may apply
 * forces, AFTER_STEP may not.
 */
package com.brabefen.synaxis.foundation.physics.event;

public enum PhysicsSubstepPhase {
    BEFORE_CONTROLS(true),
    AFTER_CONTROLS(true),
    AFTER_STEP(false);

    private final boolean canApplyForces;

    PhysicsSubstepPhase(boolean canApplyForces) {
        this.canApplyForces = canApplyForces;
    }

    public boolean canApplyForces() {
        return canApplyForces;
    }
}
