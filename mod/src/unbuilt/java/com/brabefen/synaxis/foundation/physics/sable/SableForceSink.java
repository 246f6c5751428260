/*
 * Converts world-frame forces and torques into body-local impulses queued on a sub-level's force
 * group, which defaults to propulsion. World vectors are rotated into the body frame using the
 * body's orientation, then scaled by the time step to become impulses. Point forces are placed
 * relative to the model-space centre of mass.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsForceSink;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SableForceSink implements PhysicsForceSink {
    private final ServerSubLevel subLevel;
    private final PhysicsBodyView view;
    private final double timeStep;
    private final ForceGroup forceGroup;

    public SableForceSink(ServerSubLevel subLevel, PhysicsBodyView view, double timeStep) {
        this(subLevel, view, timeStep, ForceGroups.PROPULSION.get());
    }

    public SableForceSink(ServerSubLevel subLevel, PhysicsBodyView view, double timeStep, ForceGroup forceGroup) {
        this.subLevel = subLevel;
        this.view = view;
        this.timeStep = timeStep;
        this.forceGroup = forceGroup;
    }

    @Override
    public void applyWorldForce(Vector3dc forceWorld) {
        // Force times step gives impulse: a force of 10 over a step of 0.05 becomes an impulse of
        // 0.5.
        applyLocalImpulse(worldToLocal(forceWorld).mul(timeStep));
    }

    @Override
    public void applyWorldTorque(Vector3dc torqueWorld) {
        applyLocalTorqueImpulse(worldToLocal(torqueWorld).mul(timeStep));
    }

    @Override
    public void applyWorldForceAtLocalPoint(Vector3dc forceWorld, Vector3dc pointFromCenterLocal) {
        // The given point is measured from the centre of mass, so adding the model-space centre of
        // mass turns it into a model-space point.
        Vector3d pointLocal = new Vector3d(view.centerOfMassModel()).add(pointFromCenterLocal);
        Vector3d impulseLocal = worldToLocal(forceWorld).mul(timeStep);
        applyLocalImpulseAtLocalPoint(impulseLocal, pointLocal);
    }

    @Override
    public void applyLocalImpulse(Vector3dc impulseLocal) {
        group().getForceTotal().applyLinearImpulse(impulseLocal);
    }

    @Override
    public void applyLocalTorqueImpulse(Vector3dc torqueImpulseLocal) {
        group().getForceTotal().applyTorqueImpulse(torqueImpulseLocal);
    }

    @Override
    public void applyLocalImpulseAtLocalPoint(Vector3dc impulseLocal, Vector3dc pointLocal) {
        // Without a mass tracker or centre of mass, the impulse is dropped silently.
        if (subLevel.getMassTracker() != null && subLevel.getMassTracker().getCenterOfMass() != null) {
            group().applyAndRecordPointForce(pointLocal, impulseLocal);
        }
    }

    /**
     * Fetched on each call, so the group is created lazily on first use.
     */
    private QueuedForceGroup group() {
        return subLevel.getOrCreateQueuedForceGroup(forceGroup);
    }

    /**
     * The conjugate of a unit quaternion is its inverse, which rotates a world vector into the
     * body frame. Copying the quaternion and writing to a new vector leaves both inputs unchanged.
     */
    private Vector3d worldToLocal(Vector3dc worldVector) {
        return new Quaterniond(view.orientation())
                .conjugate()
                .transform(worldVector, new Vector3d());
    }
}
