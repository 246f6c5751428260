/*
 * Gives a physics step its time step, its own body view, other bodies by id, and force and pose
 * sinks.
 */
package com.brabefen.synaxis.foundation.physics;

import java.util.Optional;

public interface PhysicsStepContext {
    double timeStep();

    PhysicsBodyView self();

    Optional<PhysicsBodyView> lookup(BodyId bodyId);

    PhysicsForceSink forces();

    Optional<PhysicsForceSink> forces(BodyId bodyId);

    PhysicsPoseSink pose();

    Optional<PhysicsPoseSink> pose(BodyId bodyId);
}
