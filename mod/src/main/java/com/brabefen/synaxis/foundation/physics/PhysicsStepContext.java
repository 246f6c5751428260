/*
 * Hands per-step code the time step, its own body view, lookups of other bodies by id, and force
 * and pose sinks; constraint access defaults to ConstraintAccess.EMPTY.
 */
package com.brabefen.synaxis.foundation.physics;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAccess;

import java.util.Optional;

public interface PhysicsStepContext {
    double timeStep();

    PhysicsBodyView self();

    Optional<PhysicsBodyView> lookup(BodyId bodyId);

    PhysicsForceSink forces();

    Optional<PhysicsForceSink> forces(BodyId bodyId);

    PhysicsPoseSink pose();

    Optional<PhysicsPoseSink> pose(BodyId bodyId);

    default ConstraintAccess constraintAccess() {
        return ConstraintAccess.EMPTY;
    }
}
