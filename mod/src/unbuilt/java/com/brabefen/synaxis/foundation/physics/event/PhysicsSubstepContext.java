/*
 * Is what a substep listener receives: the dimension, phase, step length and sequence number of
 * the current step, the bodies present, constraint access, and per-body lookups for views and
 * sinks.
 */
package com.brabefen.synaxis.foundation.physics.event;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsForceSink;
import com.brabefen.synaxis.foundation.physics.PhysicsPoseSink;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintGraphAccess;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface PhysicsSubstepContext {
    ResourceKey<Level> dimension();

    PhysicsSubstepPhase phase();

    double timeStep();

    long sequence();

    List<BodyId> bodies();

    Optional<PhysicsBodyView> body(BodyId bodyId);

    ConstraintGraphAccess constraints();

    boolean canApplyForces();

    /**
     * Both sink lookups return Optional, so callers must handle the empty case.
     */
    Optional<PhysicsForceSink> forces(BodyId bodyId);

    Optional<PhysicsPoseSink> pose(BodyId bodyId);
}
