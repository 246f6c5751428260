/*
 * Record of one body's state used as a PhysicsBodyView: velocities, world position, center of
 * mass, orientation, inertia, four transform matrices, mass, scale and a sequence number. The
 * compact constructor replaces null components with defaults and copies the rest into fresh JOML
 * objects, so later changes to the caller's vectors don't reach the snapshot. copyOf turns any
 * view into a snapshot, and EMPTY together with isEmpty marks the absence of data.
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
        double mass,
        double scale,
        long sequence
) implements PhysicsBodyView {
    private static final ResourceKey<Level> EMPTY_DIMENSION = Level.OVERWORLD;

    /**
     * Sentinel with zero mass, unit scale, sequence 0, and identity orientation and transforms,
     * since new JOML quaternions and matrices start as identity.
     */
    public static final PhysicsSnapshot EMPTY = new PhysicsSnapshot(
            new BodyId(EMPTY_DIMENSION, new UUID(0L, 0L)),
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
            0.0D,
            1.0D,
            0L
    );

    public PhysicsSnapshot {
        // A null id becomes the overworld ground body rather than failing.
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
    }

    public static PhysicsSnapshot copyOf(PhysicsBodyView view) {
        // Null or empty views collapse to the shared EMPTY, and an existing snapshot is returned
        // as is because its fields were already copied when it was constructed.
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
                view.mass(),
                view.scale(),
                view.sequence()
        );
    }

    @Override
    public boolean isEmpty() {
        // && binds tighter than ||, so a snapshot also counts as empty when sequence is 0, its
        // id's UUID equals BodyId.GROUND_UUID and mass is 0, even if it is not the EMPTY instance.
        return this == EMPTY
                || this.sequence == 0L && this.bodyId.id().equals(BodyId.GROUND_UUID) && this.mass == 0.0D;
    }

    @Override
    public PhysicsSnapshot snapshot() {
        return this;
    }

    private static Vector3d copy(Vector3dc value) {
        return value == null ? new Vector3d() : new Vector3d(value);
    }
}
