/*
 * Gives listeners of one physics substep a read-only frame of that step: its dimension, phase,
 * time step, sequence number and the bodies taking part, which are the keys of the sub-level map
 * passed at construction. Body state is read from the shared PhysicsRuntime, while force and pose
 * sinks are built per call around the body's ServerSubLevel. A sink is offered only when the phase
 * allows forces and the body is in this substep's map, so code outside such a phase gets an empty
 * Optional rather than a sink.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsForceSink;
import com.brabefen.synaxis.foundation.physics.PhysicsPoseSink;
import com.brabefen.synaxis.foundation.physics.PhysicsRuntime;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAccess;
import com.brabefen.synaxis.foundation.physics.constraint.graph.ConstraintGraphAccess;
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
    private final ConstraintAccess constraintAccess;
    private final ConstraintGraphAccess constraints;
    private final PhysicsSubstepPhase phase;
    private final double timeStep;
    private final long sequence;
    private final List<BodyId> bodies;
    /**
     * Immutable copy of the caller's map; its keys decide which bodies can receive force and pose
     * sinks.
     */
    private final Map<BodyId, ServerSubLevel> subLevels;

    public SablePhysicsSubstepContext(
            ResourceKey<Level> dimension,
            PhysicsPipeline pipeline,
            PhysicsRuntime runtime,
            ConstraintAccess constraintAccess,
            ConstraintGraphAccess constraints,
            PhysicsSubstepPhase phase,
            double timeStep,
            long sequence,
            Map<BodyId, ServerSubLevel> subLevels
    ) {
        this.dimension = dimension;
        this.pipeline = pipeline;
        this.runtime = runtime;
        this.constraintAccess = constraintAccess;
        this.constraints = constraints;
        this.phase = phase;
        this.timeStep = timeStep;
        this.sequence = sequence;
        // Map.copyOf detaches this context from later changes to the caller's map and throws on
        // null keys or values; bodies is built from the same key set, so the two agree.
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

    @Override
    public Optional<PhysicsBodyView> body(BodyId bodyId) {
        // Not limited to bodies(): any id for which the runtime holds a latest view is returned.
        return runtime.readLatest(bodyId);
    }

    @Override
    public ConstraintGraphAccess constraints() {
        return constraints;
    }

    @Override
    public ConstraintAccess constraintAccess() {
        return constraintAccess;
    }

    @Override
    public boolean canApplyForces() {
        return phase.canApplyForces();
    }

    @Override
    public Optional<PhysicsForceSink> forces(BodyId bodyId) {
        if (!canApplyForces()) {
            return Optional.empty();
        }
        ServerSubLevel subLevel = subLevels.get(bodyId);
        if (subLevel == null) {
            return Optional.empty();
        }
        // This is the third gate: a body in the map with no view published in the runtime still
        // yields empty. The sink receives that view and this step's time step.
        return runtime.readLatest(bodyId)
                .map(view -> new SableForceSink(subLevel, view, timeStep));
    }

    @Override
    public Optional<PhysicsPoseSink> pose(BodyId bodyId) {
        if (!canApplyForces()) {
            return Optional.empty();
        }
        ServerSubLevel subLevel = subLevels.get(bodyId);
        if (subLevel == null) {
            return Optional.empty();
        }
        // Unlike forces, no runtime view is needed here, so a body in the map always gets a pose
        // sink while the phase allows it.
        return Optional.of(new SablePoseSink(pipeline, subLevel));
    }
}
