/*
 * Reads a Sable sub-level's pose, mass data and bounds, derives the body and model transforms with
 * their inverses, and publishes the result to a BodyRuntime as one snapshot. publishTo takes the
 * velocities from the sub-level's rigid body handle in the given physics system. publishInitialTo
 * publishes zero linear and angular velocity instead of reading a handle. Every publish, for any
 * runtime, draws its sequence number from one static counter.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.BodyRuntime;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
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
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBi;

public final class SableSnapshots {
    // publish 快照的版本号，每次发布递增。
    private static final AtomicLong SEQUENCE = new AtomicLong(1L);

    private SableSnapshots() {
    }

    public static void publishTo(
            BodyRuntime runtime,
            SubLevelPhysicsSystem physicsSystem,
            ServerSubLevel subLevel
    ) {
        // Velocities are the only values read from the handle; everything else in the snapshot
        // comes from the sub-level itself.
        RigidBodyHandle handle = physicsSystem.getPhysicsHandle(subLevel);
        publishTo(runtime, subLevel,
                handle.getLinearVelocity(new Vector3d()),
                handle.getAngularVelocity(new Vector3d()));
    }

    public static void publishInitialTo(BodyRuntime runtime, ServerSubLevel subLevel) {
        publishTo(runtime, subLevel, new Vector3d(), new Vector3d());
    }

    private static void publishTo(
            BodyRuntime runtime,
            ServerSubLevel subLevel,
            Vector3dc velocity,
            Vector3dc omega
    ) {
        MassData massData = subLevel.getMassTracker();
        Pose3dc pose = subLevel.logicalPose();
        Vector3dc position = pose.position();
        Quaterniondc orientation = pose.orientation();
        Vector3dc centerOfMass = pose.rotationPoint();
        // Without a mass tracker or inertia tensor, the snapshot carries an identity inertia
        // (JOML's default Matrix3d) and zero mass rather than null.
        Matrix3dc inertia = massData != null && massData.getInertiaTensor() != null ? massData.getInertiaTensor() :
                new Matrix3d();
        double mass = massData != null ? massData.getMass() : 0.0;
        Matrix4d modelToWorld = pose.bakeIntoMatrix(new Matrix4d());
        // JOML's translate post-multiplies, so centerOfMass is applied in model space before
        // modelToWorld. The body frame is therefore the model frame moved to the rotation point.
        Matrix4d bodyToWorld = new Matrix4d(modelToWorld).translate(centerOfMass);
        // Both inverses are computed once here, so readers of the snapshot can map world points
        // into body or model space without inverting matrices themselves.
        Matrix4d worldToBody = new Matrix4d(bodyToWorld).invert();
        Matrix4d worldToModel = new Matrix4d(modelToWorld).invert();
        AABBd worldAABB = toWorldAABB(subLevel.boundingBox());
        AABBi modelAABB = toModelAABB(subLevel.getPlot().getBoundingBox());
        runtime.publish(
                velocity,
                omega,
                position,
                centerOfMass,
                orientation,
                inertia,
                bodyToWorld,
                worldToBody,
                modelToWorld,
                worldToModel,
                worldAABB,
                modelAABB,
                mass,
                1.0,
                SEQUENCE.getAndIncrement()
        );
    }

    private static AABBd toWorldAABB(BoundingBox3dc bounds) {
        // A missing bounds object becomes a zero-size box at the origin, so the snapshot gets a
        // box instead of null; toModelAABB does the same for the plot bounds.
        if (bounds == null) {
            return new AABBd(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        }
        return new AABBd(bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX(), bounds.maxY(), bounds.maxZ());
    }

    private static AABBi toModelAABB(BoundingBox3ic bounds) {
        if (bounds == null) {
            return new AABBi(0, 0, 0, 0, 0, 0);
        }
        return new AABBi(bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX(), bounds.maxY(), bounds.maxZ());
    }
}
