/*
 * Per-step context handed to code acting for one body, self, during a Sable physics step, carrying
 * the time step, that body's sub-level and the constraint access. Other bodies are resolved on
 * request: views come from PhysicsRuntime.readLatest, while force and pose sinks also need the
 * body's ServerSubLevel from SableBodyLookup in this physics system's level. Requests naming self
 * return the stored view and sub-level directly, and each sink call builds a new sink object.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsForceSink;
import com.brabefen.synaxis.foundation.physics.PhysicsPoseSink;
import com.brabefen.synaxis.foundation.physics.PhysicsRuntime;
import com.brabefen.synaxis.foundation.physics.PhysicsSnapshot;
import com.brabefen.synaxis.foundation.physics.PhysicsStepContext;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAccess;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.Optional;

public final class SablePhysicsStepContext implements PhysicsStepContext {
    private final SubLevelPhysicsSystem physicsSystem;
    private final SableBodyLookup lookup;
    private final PhysicsRuntime runtime;
    private final ServerSubLevel selfSubLevel;
    private final PhysicsBodyView self;
    private final ConstraintAccess constraints;
    private final double timeStep;

    public SablePhysicsStepContext(
            SubLevelPhysicsSystem physicsSystem,
            SableBodyLookup lookup,
            PhysicsRuntime runtime,
            ServerSubLevel selfSubLevel,
            PhysicsBodyView self,
            ConstraintAccess constraints,
            double timeStep
    ) {
        this.physicsSystem = physicsSystem;
        this.lookup = lookup;
        this.runtime = runtime;
        this.selfSubLevel = selfSubLevel;
        this.self = self;
        this.constraints = constraints;
        this.timeStep = timeStep;
    }

    @Override
    public double timeStep() {
        return timeStep;
    }

    @Override
    public PhysicsBodyView self() {
        return self;
    }

    @Override
    public Optional<PhysicsBodyView> lookup(BodyId bodyId) {
        // Self is answered from the stored view; a ground body in this level's dimension gets an
        // identity snapshot instead of a runtime read, while ground from another dimension falls
        // through to readLatest.
        if (bodyId.equals(self.bodyId())) {
            return Optional.of(self);
        }
        if (bodyId.isGround() && bodyId.dimension().equals(physicsSystem.getLevel().dimension())) {
            return Optional.of(identityGround(bodyId));
        }
        return runtime.readLatest(bodyId);
    }

    @Override
    public PhysicsForceSink forces() {
        // A new sink per call, bound to self's sub-level and view and this step's time step.
        return new SableForceSink(selfSubLevel, self, timeStep);
    }

    @Override
    public Optional<PhysicsForceSink> forces(BodyId bodyId) {
        if (bodyId.equals(self.bodyId())) {
            return Optional.of(forces());
        }
        // A force sink needs both the body's sub-level and its latest view; if either is missing
        // the result is empty.
        return lookup.serverSubLevel(physicsSystem.getLevel(), bodyId)
                .flatMap(subLevel -> runtime.readLatest(bodyId)
                        .map(view -> new SableForceSink(subLevel, view, timeStep)));
    }

    @Override
    public PhysicsPoseSink pose() {
        return new SablePoseSink(physicsSystem.getPipeline(), selfSubLevel);
    }

    @Override
    public Optional<PhysicsPoseSink> pose(BodyId bodyId) {
        if (bodyId.equals(self.bodyId())) {
            return Optional.of(pose());
        }
        // A pose sink needs only the sub-level, so a body with no published view can still be
        // posed but gets no force sink.
        return lookup.serverSubLevel(physicsSystem.getLevel(), bodyId)
                .map(subLevel -> new SablePoseSink(physicsSystem.getPipeline(), subLevel));
    }

    @Override
    public ConstraintAccess constraintAccess() {
        return constraints;
    }

    /**
     * The sequence follows self but never drops below 1: a self sequence of 0 gives 1, and 7
     * gives 7.
     */
    private PhysicsBodyView identityGround(BodyId bodyId) {
        return PhysicsSnapshot.identity(bodyId, self.sequence() > 0L ? self.sequence() : 1L);
    }
}
