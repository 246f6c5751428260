package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.physics.PhysicsSnapshot;

import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The body a script's component sits on, as the phys API reads it: the component's anchor in model
 * space and the body's snapshot. Every accessor returns a new value, so scripts cannot change the
 * snapshot.
 */
public record LuacuitPhysSnapshot(Vector3dc modelAnchor, PhysicsSnapshot body) {
    /**
     * No body: the anchor is the origin and the body is PhysicsSnapshot.EMPTY.
     */
    public static final LuacuitPhysSnapshot EMPTY = new LuacuitPhysSnapshot(new Vector3d(), PhysicsSnapshot.EMPTY);

    /**
     * The anchor is copied, and null becomes the origin. A null body becomes EMPTY.
     */
    public LuacuitPhysSnapshot {
        modelAnchor = modelAnchor == null ? new Vector3d() : new Vector3d(modelAnchor);
        body = body == null ? PhysicsSnapshot.EMPTY : body;
    }

    /**
     * The anchor in world space. Without a body the anchor itself is returned, as the IMU does.
     */
    public Vector3dc position() {
        if (body.isEmpty()) {
            return new Vector3d(modelAnchor);
        }
        return body.modelToWorldPosition(modelAnchor, new Vector3d());
    }

    /**
     * The body's centre of mass in model space.
     */
    public Vector3dc positionCenterModel() {
        return new Vector3d(body.centerOfMassModel());
    }

    /**
     * The body's centre of mass in world space.
     */
    public Vector3dc positionCenter() {
        return new Vector3d(body.positionWorld());
    }

    /**
     * Linear velocity of the centre of mass, in world space.
     */
    public Vector3dc velocity() {
        return new Vector3d(body.velocity());
    }

    /**
     * Angular velocity, in world space.
     */
    public Vector3dc angularVelocity() {
        return new Vector3d(body.omega());
    }

    /**
     * Rotation from body space to world space.
     */
    public Quaterniondc quaternionToWorld() {
        return new Quaterniond(body.orientation());
    }

    public double mass() {
        return body.mass();
    }

    /**
     * One scalar inertia: the mean of the absolute diagonal terms of the inertia tensor, as the
     * anchor control uses. Off-diagonal terms are ignored. No body, or a non-finite mean, gives 0.
     */
    public double inertia() {
        Matrix3dc tensor = body.inertiaTensor();
        if (body.isEmpty() || tensor == null) {
            return 0.0;
        }
        double mean = (Math.abs(tensor.m00()) + Math.abs(tensor.m11()) + Math.abs(tensor.m22())) / 3.0;
        return Double.isFinite(mean) ? mean : 0.0;
    }
}
