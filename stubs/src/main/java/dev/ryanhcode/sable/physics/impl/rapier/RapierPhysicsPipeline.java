// Stand-in for Sable's dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.physics.impl.rapier;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierConstraintHandle;
import dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierGenericConstraintHandle;
import dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierRotaryConstraintHandle;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * The pipeline of one server level. It holds the rigid bodies and the constraints between them;
 * there is no native engine and no simulation, so a step changes nothing by itself: poses and
 * velocities keep what was last set.
 */
public class RapierPhysicsPipeline implements PhysicsPipeline {
    private static final AtomicLong NEXT_SCENE = new AtomicLong(1L);

    private final ServerLevel level;
    private final long sceneHandle = NEXT_SCENE.getAndIncrement();
    private long nextConstraintHandle = 1L;
    private final List<RapierConstraintHandle> constraints = new ArrayList<>();
    private final Map<PhysicsPipelineBody, RigidBodyHandle> bodies = new LinkedHashMap<>();
    private long stepCount;

    public RapierPhysicsPipeline(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public long getSceneHandle() {
        return sceneHandle;
    }

    public synchronized RigidBodyHandle addBody(PhysicsPipelineBody body) {
        return bodies.computeIfAbsent(body, b -> new RigidBodyHandle());
    }

    /** Takes a body out; every constraint on it is dropped and becomes invalid. */
    public synchronized void removeBody(PhysicsPipelineBody body) {
        if (bodies.remove(body) == null) {
            return;
        }
        for (RapierConstraintHandle constraint : List.copyOf(constraints)) {
            if (constraint.involves(body)) {
                constraints.remove(constraint);
                constraint.invalidate();
            }
        }
    }

    public synchronized boolean containsBody(PhysicsPipelineBody body) {
        return bodies.containsKey(body);
    }

    @Override
    @Nullable
    public synchronized RigidBodyHandle getHandle(PhysicsPipelineBody body) {
        return bodies.get(body);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends PhysicsConstraintHandle> T addConstraint(@Nullable PhysicsPipelineBody bodyA,
                                                                           @Nullable PhysicsPipelineBody bodyB,
                                                                           PhysicsConstraintConfiguration<T> configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("configuration");
        }
        long handle = nextConstraintHandle++;
        RapierConstraintHandle created;
        if (configuration instanceof GenericConstraintConfiguration generic) {
            created = new RapierGenericConstraintHandle(this, sceneHandle, handle, bodyA, bodyB, configuration, generic.lockedAxes());
        } else if (configuration instanceof dev.ryanhcode.sable.api.physics.constraint.generic.GenericConstraintConfiguration generic) {
            created = new RapierGenericConstraintHandle(this, sceneHandle, handle, bodyA, bodyB, configuration, generic.lockedAxes());
        } else if (configuration instanceof RotaryConstraintConfiguration
                || configuration instanceof dev.ryanhcode.sable.api.physics.constraint.rotary.RotaryConstraintConfiguration) {
            created = new RapierRotaryConstraintHandle(this, sceneHandle, handle, bodyA, bodyB, configuration);
        } else {
            created = new RapierConstraintHandle(this, sceneHandle, handle, bodyA, bodyB, configuration);
        }
        constraints.add(created);
        wake(bodyA);
        wake(bodyB);
        return (T) created;
    }

    /** Called by a handle being removed. */
    public synchronized void onConstraintRemoved(RapierConstraintHandle handle) {
        constraints.remove(handle);
    }

    @Override
    public synchronized List<PhysicsConstraintHandle> getConstraints() {
        return List.copyOf(constraints);
    }

    @Override
    public void teleport(PhysicsPipelineBody body, Vector3dc position, Quaterniondc orientation) {
        if (body instanceof SubLevel subLevel) {
            subLevel.logicalPose().position().set(position);
            subLevel.logicalPose().orientation().set(orientation);
        }
    }

    @Override
    public synchronized void resetVelocity(PhysicsPipelineBody body) {
        RigidBodyHandle handle = bodies.get(body);
        if (handle != null) {
            handle.resetVelocity();
        }
    }

    @Override
    public void wakeUp(PhysicsPipelineBody body) {
        wake(body);
    }

    private synchronized void wake(@Nullable PhysicsPipelineBody body) {
        if (body == null) {
            return;
        }
        RigidBodyHandle handle = bodies.get(body);
        if (handle != null) {
            handle.wakeUp();
        }
    }

    /** One step of the given length. With no simulation it only counts. */
    public synchronized void step(double timeStep) {
        stepCount++;
    }

    public synchronized long getStepCount() {
        return stepCount;
    }

    public synchronized List<PhysicsPipelineBody> getBodies() {
        return List.copyOf(bodies.keySet());
    }
}
