/*
 * Applies forces and torques to a Sable sublevel by turning them into body-local impulses queued
 * on one of its force groups. World-frame vectors are rotated by the inverse of the view's
 * orientation and multiplied by the time step, which turns a force into an impulse. Local impulses
 * go straight to the group. The force group is fixed at construction and falls back to the
 * registered propulsion group.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsForceSink;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SableForceSink implements PhysicsForceSink {
    private static final ResourceLocation PROPULSION_FORCE_GROUP_ID = ResourceLocation.fromNamespaceAndPath("sable", "propulsion");

    private final ServerSubLevel subLevel;
    private final PhysicsBodyView view;
    /**
     * Converts force to impulse: a force of 10 with a step of 0.05 gives an impulse of 0.5.
     */
    private final double timeStep;
    private final ForceGroup forceGroup;

    public SableForceSink(ServerSubLevel subLevel, PhysicsBodyView view, double timeStep) {
        this(subLevel, view, timeStep, defaultForceGroup());
    }

    public SableForceSink(ServerSubLevel subLevel, PhysicsBodyView view, double timeStep, ForceGroup forceGroup) {
        this.subLevel = subLevel;
        this.view = view;
        this.timeStep = timeStep;
        // A null or unregistered group is replaced by the propulsion group.
        this.forceGroup = registeredOrDefault(forceGroup);
    }

    @Override
    public void applyWorldForce(Vector3dc forceWorld) {
        applyLocalImpulse(worldToLocal(forceWorld).mul(timeStep));
    }

    @Override
    public void applyWorldTorque(Vector3dc torqueWorld) {
        applyLocalTorqueImpulse(worldToLocal(torqueWorld).mul(timeStep));
    }

    @Override
    public void applyWorldForceAtLocalPoint(Vector3dc forceWorld, Vector3dc pointFromCenterLocal) {
        // The caller's point is an offset from the center of mass. Adding the model-space center
        // turns it into the model-space point the group expects.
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
        // Only point impulses are skipped when the mass tracker or its center of mass is absent.
        // The other apply methods do not check this.
        if (subLevel.getMassTracker() == null || subLevel.getMassTracker().getCenterOfMass() == null) {
            return;
        }
        group().applyAndRecordPointForce(pointLocal, impulseLocal);
    }

    private QueuedForceGroup group() {
        // Looked up on every call, so the queued group is created on first use.
        return subLevel.getOrCreateQueuedForceGroup(forceGroup);
    }

    private static ForceGroup registeredOrDefault(ForceGroup forceGroup) {
        if (forceGroup == null || ForceGroups.REGISTRY.getKey(forceGroup) == null) {
            return defaultForceGroup();
        }
        return forceGroup;
    }

    /**
     * Throws a NullPointerException with this message if the registry has no propulsion group.
     */
    private static ForceGroup defaultForceGroup() {
        return Objects.requireNonNull(
                ForceGroups.REGISTRY.get(PROPULSION_FORCE_GROUP_ID),
                "Missing Sable propulsion force group"
        );
    }

    /**
     * The orientation is copied before conjugating, so the view's quaternion is left unchanged.
     * For a unit-length orientation the conjugate is its inverse, which maps world vectors into
     * the body frame.
     */
    private Vector3d worldToLocal(Vector3dc worldVector) {
        return new Quaterniond(view.orientation())
                .conjugate()
                .transform(worldVector, new Vector3d());
    }
}
