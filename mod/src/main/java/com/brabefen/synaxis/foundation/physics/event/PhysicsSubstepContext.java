/*
 * Exposes to code running inside one physics substep of a dimension the phase, time step and
 * sequence number, the list of body ids with a per-body view, and the constraint graph. Force and
 * pose sinks are looked up per body as Optional, and canApplyForces tells the caller whether force
 * sinks may be used in this phase.
 */
package com.brabefen.synaxis.foundation.physics.event;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsForceSink;
import com.brabefen.synaxis.foundation.physics.PhysicsPoseSink;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAccess;
import com.brabefen.synaxis.foundation.physics.constraint.graph.ConstraintGraphAccess;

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

    Optional<PhysicsForceSink> forces(BodyId bodyId);

    Optional<PhysicsPoseSink> pose(BodyId bodyId);

    /**
     * Implementations that don't override this return ConstraintAccess.EMPTY rather than a live
     * access.
     */
    default ConstraintAccess constraintAccess() {
        return ConstraintAccess.EMPTY;
    }
}
