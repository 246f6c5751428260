/*
 * Per-body context handed to a body's controls during the pre-physics tick, scoped to one physics
 * system and one time step. It answers lookups for the controlled body, the ground and other
 * bodies. It also builds force and pose sinks for the controlled body or for any body that has a
 * server sublevel in the same level. Every sink request creates a new sink object.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsForceSink;
import com.brabefen.synaxis.foundation.physics.PhysicsPoseSink;
import com.brabefen.synaxis.foundation.physics.PhysicsRuntime;
import com.brabefen.synaxis.foundation.physics.PhysicsSnapshot;
import com.brabefen.synaxis.foundation.physics.PhysicsStepContext;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.Optional;

import org.joml.Matrix3d;
import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SablePhysicsStepContext implements PhysicsStepContext {
    private final SubLevelPhysicsSystem physicsSystem;
    private final SableBodyLookup lookup;
    private final PhysicsRuntime runtime;
    private final ServerSubLevel selfSubLevel;
    private final PhysicsBodyView self;
    private final double timeStep;

    public SablePhysicsStepContext(
            SubLevelPhysicsSystem physicsSystem,
            SableBodyLookup lookup,
            PhysicsRuntime runtime,
            ServerSubLevel selfSubLevel,
            PhysicsBodyView self,
            double timeStep
    ) {
        this.physicsSystem = physicsSystem;
        this.lookup = lookup;
        this.runtime = runtime;
        this.selfSubLevel = selfSubLevel;
        this.self = self;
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

    /**
     * Checks run in order. The controlled body returns its own view, and ground in this level
     * returns a synthetic identity snapshot. Anything else, including ground of another dimension,
     * falls through to the runtime's latest snapshot.
     */
    @Override
    public Optional<PhysicsBodyView> lookup(BodyId bodyId) {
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
        return new SableForceSink(selfSubLevel, self, timeStep);
    }

    /**
     * Another body needs both a server sublevel in this level and a latest runtime snapshot; if
     * either is missing, the result is empty.
     */
    @Override
    public Optional<PhysicsForceSink> forces(BodyId bodyId) {
        if (bodyId.equals(self.bodyId())) {
            return Optional.of(forces());
        }
        return lookup.serverSubLevel(physicsSystem.getLevel(), bodyId)
                .flatMap(subLevel -> runtime.readLatest(bodyId).map(view -> new SableForceSink(subLevel, view, timeStep)));
    }

    @Override
    public PhysicsPoseSink pose() {
        return new SablePoseSink(physicsSystem.getPipeline(), selfSubLevel);
    }

    /**
     * Unlike forces, a pose sink for another body needs only its sublevel, not a snapshot.
     */
    @Override
    public Optional<PhysicsPoseSink> pose(BodyId bodyId) {
        if (bodyId.equals(self.bodyId())) {
            return Optional.of(pose());
        }
        return lookup.serverSubLevel(physicsSystem.getLevel(), bodyId)
                .map(subLevel -> new SablePoseSink(physicsSystem.getPipeline(), subLevel));
    }

    /**
     * Ground gets zero vectors and identity rotation and matrices, and borrows the controlled
     * body's sequence so it reads as current. For example, a self sequence of 42 gives 42, while 0
     * or below gives 1.
     */
    private PhysicsBodyView identityGround(BodyId bodyId) {
        long sequence = self.sequence() > 0 ? self.sequence() : 1L;
        return new PhysicsSnapshot(
                bodyId,
                new Vector3d(),
                new Vector3d(),
                new Vector3d(),
                new Vector3d(),
                new Quaterniond(),
                new Matrix3d(),
                new Matrix4d(),
                new Matrix4d(),
                new Matrix4d(),
                new Matrix4d(),
                0.0,
                1.0,
                sequence
        );
    }
}
