/*
 * Reads a server sub-level's pose, velocities and mass data and publishes them to a body runtime
 * as one snapshot. It derives the body-frame and model-frame matrices and their inverses. It
 * stamps each publish with a number from a counter shared by every caller.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.BodyRuntime;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.concurrent.atomic.AtomicLong;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Matrix4d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SableSnapshots {
    /**
     * Shared by all bodies, so numbers rise across every publish: the first call gets 1, the next
     * 2, and so on.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong(1L);

    private SableSnapshots() {
    }

    public static void publishTo(final BodyRuntime runtime, final SubLevelPhysicsSystem physicsSystem, final ServerSubLevel subLevel) {
        final RigidBodyHandle handle = physicsSystem.getPhysicsHandle(subLevel);
        final MassData massData = subLevel.getMassTracker();
        final Pose3dc pose = subLevel.logicalPose();
        final Vector3d velocity = handle.getLinearVelocity(new Vector3d());
        final Vector3d omega = handle.getAngularVelocity(new Vector3d());
        final Vector3dc position = pose.position();
        final Quaterniondc orientation = pose.orientation();
        final Vector3dc centerOfMass = pose.rotationPoint();
        // Without mass data or an inertia tensor this falls back to a fresh Matrix3d, which JOML
        // makes the identity, and the mass becomes 0.
        final Matrix3dc inertia = massData != null && massData.getInertiaTensor() != null ? massData.getInertiaTensor() : new Matrix3d();
        final double mass = massData != null ? massData.getMass() : 0.0D;

        // Body frame sits at the center of mass inside the model frame.
        final Matrix4d modelToWorld = pose.bakeIntoMatrix(new Matrix4d());
        // translate multiplies on the right, so bodyToWorld(x) equals modelToWorld(x +
        // centerOfMass); the body origin (0,0,0) is thus the model point centerOfMass.
        final Matrix4d bodyToWorld = new Matrix4d(modelToWorld).translate(centerOfMass);
        // Both inverses are computed once here so the runtime receives all four directions of the
        // transform.
        final Matrix4d worldToBody = new Matrix4d(bodyToWorld).invert();
        final Matrix4d worldToModel = new Matrix4d(modelToWorld).invert();
        runtime.publish(velocity, omega, position, centerOfMass, orientation, inertia, bodyToWorld, worldToBody, modelToWorld, worldToModel, mass, 1.0D, SEQUENCE.getAndIncrement());
    }
}
