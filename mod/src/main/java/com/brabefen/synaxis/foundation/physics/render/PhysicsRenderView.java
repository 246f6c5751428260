/*
 * Defines read access to a body's render pose and the frame conversions built on it. Body space
 * maps to world through bodyToWorld and back through worldToBody. Model space is body space
 * shifted by the centre of mass. Each conversion has a form that allocates its result and one that
 * writes into a caller-supplied vector and returns it, which lets callers reuse a vector.
 */
package com.brabefen.synaxis.foundation.physics.render;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBi;
import org.joml.primitives.AABBic;

public interface PhysicsRenderView {
    /**
     * Zero-size boxes at the origin, matching the values the snapshot constructor substitutes for
     * missing bounds.
     */
    AABBdc ZERO_WORLD_AABB = new AABBd(0, 0, 0, 0, 0, 0);
    AABBic ZERO_MODEL_AABB = new AABBi(0, 0, 0, 0, 0, 0);

    BodyId bodyId();

    Vector3dc positionWorld();

    Vector3dc centerOfMassLocal();

    Quaterniondc orientation();

    Vector3dc scale();

    Vector3dc velocity();

    Vector3dc omega();

    Matrix4dc bodyToWorld();

    Matrix4dc worldToBody();

    AABBdc worldAABBdc();

    AABBic modelAABBic();

    long sequence();

    PhysicsPoseAvailability availability();

    default Vector3d localToWorldPosition(Vector3dc localPos) {
        return localToWorldPosition(localPos, new Vector3d());
    }

    default Vector3d localToWorldPosition(Vector3dc localPos, Vector3d dest) {
        Objects.requireNonNull(localPos, "localPos");
        Objects.requireNonNull(dest, "dest");
        // transformPosition includes the matrix translation, so points move with the body. The
        // direction variants below use transformDirection, which drops translation and only
        // rotates and scales.
        return bodyToWorld().transformPosition(localPos, dest);
    }

    default Vector3d worldToLocalPosition(Vector3dc worldPos) {
        return worldToLocalPosition(worldPos, new Vector3d());
    }

    default Vector3d worldToLocalPosition(Vector3dc worldPos, Vector3d dest) {
        Objects.requireNonNull(worldPos, "worldPos");
        Objects.requireNonNull(dest, "dest");
        return worldToBody().transformPosition(worldPos, dest);
    }

    default Vector3d localToWorldDirection(Vector3dc localDirection) {
        return localToWorldDirection(localDirection, new Vector3d());
    }

    default Vector3d localToWorldDirection(Vector3dc localDirection, Vector3d dest) {
        Objects.requireNonNull(localDirection, "localDirection");
        Objects.requireNonNull(dest, "dest");
        return bodyToWorld().transformDirection(localDirection, dest);
    }

    default Vector3d worldToLocalDirection(Vector3dc worldDirection) {
        return worldToLocalDirection(worldDirection, new Vector3d());
    }

    default Vector3d worldToLocalDirection(Vector3dc worldDirection, Vector3d dest) {
        Objects.requireNonNull(worldDirection, "worldDirection");
        Objects.requireNonNull(dest, "dest");
        return worldToBody().transformDirection(worldDirection, dest);
    }

    /**
     * Model coordinates are first shifted by minus the centre of mass into body coordinates, then
     * mapped to world. For a centre of mass of (0.5, 0, 0.5), the model point (0.5, 0, 0.5) lands
     * wherever bodyToWorld sends the body origin. A new matrix is built on every call.
     */
    default Matrix4dc modelToWorld() {
        Vector3dc centerOfMassLocal = centerOfMassLocal();
        return new Matrix4d(bodyToWorld()).translate(-centerOfMassLocal.x(), -centerOfMassLocal.y(), -centerOfMassLocal.z());
    }

    /**
     * Applies worldToBody first, then adds the centre of mass back. This undoes modelToWorld as
     * long as worldToBody is the inverse of bodyToWorld.
     */
    default Matrix4dc worldToModel() {
        Vector3dc centerOfMassLocal = centerOfMassLocal();
        return new Matrix4d().translate(centerOfMassLocal).mul(worldToBody());
    }

    default Vector3d modelToWorldPosition(Vector3dc modelPos) {
        return modelToWorldPosition(modelPos, new Vector3d());
    }

    default Vector3d modelToWorldPosition(Vector3dc modelPos, Vector3d dest) {
        Objects.requireNonNull(modelPos, "modelPos");
        Objects.requireNonNull(dest, "dest");
        return modelToWorld().transformPosition(modelPos, dest);
    }

    default Vector3d worldToModelPosition(Vector3dc worldPos) {
        return worldToModelPosition(worldPos, new Vector3d());
    }

    default Vector3d worldToModelPosition(Vector3dc worldPos, Vector3d dest) {
        Objects.requireNonNull(worldPos, "worldPos");
        Objects.requireNonNull(dest, "dest");
        return worldToModel().transformPosition(worldPos, dest);
    }

    /**
     * Stale and ground poses still count as usable for rendering; any other state, such as
     * UNAVAILABLE, reports false.
     */
    default boolean available() {
        return availability() == PhysicsPoseAvailability.AVAILABLE
                || availability() == PhysicsPoseAvailability.GROUND
                || availability() == PhysicsPoseAvailability.STALE;
    }

    /**
     * Either test is enough, so a snapshot flagged GROUND counts as ground even when its id is not
     * a ground id.
     */
    default boolean ground() {
        return bodyId().isGround() || availability() == PhysicsPoseAvailability.GROUND;
    }

    default boolean stale() {
        return availability() == PhysicsPoseAvailability.STALE;
    }
}
