/*
 * Read-only view of one substep phase that the backend hands to substep event listeners. It fixes
 * the dimension, phase, time step, sequence and the bodies present at dispatch, and reads body
 * state from the runtime. It hands out force and pose sinks only when the phase allows forces, and
 * only for the bodies captured here.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsForceSink;
import com.brabefen.synaxis.foundation.physics.PhysicsPoseSink;
import com.brabefen.synaxis.foundation.physics.PhysicsRuntime;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintGraphAccess;
import com.brabefen.synaxis.foundation.physics.event.PhysicsSubstepContext;
import com.brabefen.synaxis.foundation.physics.event.PhysicsSubstepPhase;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class SablePhysicsSubstepContext implements PhysicsSubstepContext {
    private final ResourceKey<Level> dimension;
    private final PhysicsPipeline pipeline;
    private final PhysicsRuntime runtime;
    private final ConstraintGraphAccess constraints;
    private final PhysicsSubstepPhase phase;
    private final double timeStep;
    private final long sequence;
    private final List<BodyId> bodies;
    private final Map<BodyId, ServerSubLevel> subLevels;

    public SablePhysicsSubstepContext(
            ResourceKey<Level> dimension,
            PhysicsPipeline pipeline,
            PhysicsRuntime runtime,
            ConstraintGraphAccess constraints,
            PhysicsSubstepPhase phase,
            double timeStep,
            long sequence,
            Map<BodyId, ServerSubLevel> subLevels
    ) {
        this.dimension = dimension;
        this.pipeline = pipeline;
        this.runtime = runtime;
        this.constraints = constraints;
        this.phase = phase;
        this.timeStep = timeStep;
        this.sequence = sequence;
        // Map.copyOf does not keep iteration order and rejects null keys or values. The bodies
        // list is therefore built from the argument's key set, which keeps the caller's order.
        this.subLevels = Map.copyOf(subLevels);
        this.bodies = List.copyOf(subLevels.keySet());
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public PhysicsSubstepPhase phase() {
        return phase;
    }

    @Override
    public double timeStep() {
        return timeStep;
    }

    @Override
    public long sequence() {
        return sequence;
    }

    @Override
    public List<BodyId> bodies() {
        return bodies;
    }

    /**
     * Not limited to the captured bodies: any id is read from the runtime's latest snapshots.
     */
    @Override
    public Optional<PhysicsBodyView> body(BodyId bodyId) {
        return runtime.readLatest(bodyId);
    }

    @Override
    public ConstraintGraphAccess constraints() {
        return constraints;
    }

    /**
     * Delegates to the phase, so the answer stays fixed for the life of the context, and both sink
     * methods depend on it.
     */
    @Override
    public boolean canApplyForces() {
        return phase.canApplyForces();
    }

    /**
     * Applies three gates: the phase must allow forces, the body must be among this substep's
     * sublevels, and the runtime must hold a snapshot for it. Failing any one gives an empty
     * result.
     */
    @Override
    public Optional<PhysicsForceSink> forces(BodyId bodyId) {
        if (!canApplyForces()) {
            return Optional.empty();
        }
        ServerSubLevel subLevel = subLevels.get(bodyId);
        if (subLevel == null) {
            return Optional.empty();
        }
        return runtime.readLatest(bodyId).map(view -> new SableForceSink(subLevel, view, timeStep));
    }

    /**
     * Uses the same phase and membership gates as forces, but does not require a snapshot.
     */
    @Override
    public Optional<PhysicsPoseSink> pose(BodyId bodyId) {
        if (!canApplyForces()) {
            return Optional.empty();
        }
        ServerSubLevel subLevel = subLevels.get(bodyId);
        if (subLevel == null) {
            return Optional.empty();
        }
        return Optional.of(new SablePoseSink(pipeline, subLevel));
    }
}
