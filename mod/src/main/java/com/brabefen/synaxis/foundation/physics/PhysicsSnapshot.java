/*
 * Holds one body's physics state at one step: velocities, pose, mass properties, transforms
 * between world, body and model space, bounds and a sequence number. The compact constructor
 * copies every vector, quaternion, matrix and box it receives and fills nulls with zero or
 * identity values, so a snapshot never shares the caller's JOML objects. The shorter constructor
 * and identity() both pass through it, copyOf turns any PhysicsBodyView into a snapshot, and EMPTY
 * together with isEmpty marks the absence of a body.
 */
package com.brabefen.synaxis.foundation.physics;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBi;
import org.joml.primitives.AABBic;

public record PhysicsSnapshot(
        BodyId bodyId,
        Vector3dc velocity,
        Vector3dc omega,
        Vector3dc positionWorld,
        Vector3dc centerOfMassModel,
        Quaterniondc orientation,
        Matrix3dc inertiaTensor,
        Matrix4dc bodyToWorld,
        Matrix4dc worldToBody,
        Matrix4dc modelToWorld,
        Matrix4dc worldToModel,
        AABBdc worldAABBdc,
        AABBic modelAABBi,
        double mass,
        double scale,
        long sequence
) implements PhysicsBodyView {
    /**
     * Must stay declared before EMPTY: it is not a compile-time constant, and static initializers
     * run in order, so otherwise EMPTY would be built while this is still null.
     */
    private static final ResourceKey<Level> EMPTY_DIMENSION = Level.OVERWORLD;
    public static final PhysicsSnapshot EMPTY = identity(new BodyId(EMPTY_DIMENSION, new UUID(0L, 0L)), 0L);

    /**
     * Variant without bounds: the world and model boxes both start as zero-size boxes at the
     * origin.
     */
    public PhysicsSnapshot(
            BodyId bodyId,
            Vector3dc velocity,
            Vector3dc omega,
            Vector3dc positionWorld,
            Vector3dc centerOfMassModel,
            Quaterniondc orientation,
            Matrix3dc inertiaTensor,
            Matrix4dc bodyToWorld,
            Matrix4dc worldToBody,
            Matrix4dc modelToWorld,
            Matrix4dc worldToModel,
            double mass,
            double scale,
            long sequence
    ) {
        this(
                bodyId,
                velocity,
                omega,
                positionWorld,
                centerOfMassModel,
                orientation,
                inertiaTensor,
                bodyToWorld,
                worldToBody,
                modelToWorld,
                worldToModel,
                new AABBd(0, 0, 0, 0, 0, 0),
                new AABBi(0, 0, 0, 0, 0, 0),
                mass,
                scale,
                sequence
        );
    }

    /**
     * Copies each mutable argument so that later changes to the caller's objects cannot alter this
     * snapshot; a null body id becomes the ground id of the empty dimension, and null rotations or
     * matrices become identity.
     */
    public PhysicsSnapshot {
        bodyId = bodyId == null ? BodyId.ground(EMPTY_DIMENSION) : bodyId;
        velocity = copy(velocity);
        omega = copy(omega);
        positionWorld = copy(positionWorld);
        centerOfMassModel = copy(centerOfMassModel);
        orientation = orientation == null ? new Quaterniond() : new Quaterniond(orientation);
        inertiaTensor = inertiaTensor == null ? new Matrix3d() : new Matrix3d(inertiaTensor);
        bodyToWorld = bodyToWorld == null ? new Matrix4d() : new Matrix4d(bodyToWorld);
        worldToBody = worldToBody == null ? new Matrix4d() : new Matrix4d(worldToBody);
        modelToWorld = modelToWorld == null ? new Matrix4d() : new Matrix4d(modelToWorld);
        worldToModel = worldToModel == null ? new Matrix4d() : new Matrix4d(worldToModel);
        worldAABBdc = copy(worldAABBdc);
        modelAABBi = copy(modelAABBi);
    }

    /**
     * Identity view of a body that never moves, such as the ground: zero vectors, an identity
     * rotation and identity matrices, zero mass and scale 1.
     */
    public static PhysicsSnapshot identity(BodyId bodyId, long sequence) {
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

    /**
     * Returns EMPTY for null or empty views, and the same instance for an existing snapshot
     * because its constructor already took its own copies; any other view is copied field by field
     * through the canonical constructor.
     */
    public static PhysicsSnapshot copyOf(PhysicsBodyView view) {
        if (view == null || view.isEmpty()) {
            return EMPTY;
        }
        if (view instanceof PhysicsSnapshot snapshot) {
            return snapshot;
        }
        return new PhysicsSnapshot(
                view.bodyId(),
                view.velocity(),
                view.omega(),
                view.positionWorld(),
                view.centerOfMassModel(),
                view.orientation(),
                view.inertiaTensor(),
                view.bodyToWorld(),
                view.worldToBody(),
                view.modelToWorld(),
                view.worldToModel(),
                view.worldAABBdc(),
                view.modelAABBi(),
                view.mass(),
                view.scale(),
                view.sequence()
        );
    }

    @Override
    public boolean isEmpty() {
        // Besides EMPTY itself, any snapshot with sequence 0, zero mass and the ground UUID counts
        // as empty, e.g. identity(ground id, 0), which has mass 0.0.
        return this == EMPTY || (sequence == 0L && bodyId.id().equals(BodyId.GROUND_UUID) && mass == 0.0);
    }

    @Override
    public PhysicsSnapshot snapshot() {
        return this;
    }

    /**
     * Null vectors become (0, 0, 0) rather than failing.
     */
    private static Vector3d copy(Vector3dc value) {
        return value == null ? new Vector3d() : new Vector3d(value);
    }

    private static AABBd copy(AABBdc value) {
        return value == null ? new AABBd(0, 0, 0, 0, 0, 0) : new AABBd(value);
    }

    private static AABBi copy(AABBic value) {
        return value == null ? new AABBi(0, 0, 0, 0, 0, 0) : new AABBi(value);
    }
}
