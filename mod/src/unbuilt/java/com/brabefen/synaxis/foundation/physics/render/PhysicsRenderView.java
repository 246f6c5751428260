/*
 * View of a body's pose, with default helpers that move points and directions between world, body
 * and model space. Body space comes from the bodyToWorld and worldToBody matrices; model space is
 * body space shifted by the center of mass. available(), ground() and stale() read the
 * availability state and body id.
 */
package com.brabefen.synaxis.foundation.physics.render;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface PhysicsRenderView {
    BodyId bodyId();

    Vector3dc positionWorld();

    Vector3dc centerOfMassLocal();

    Quaterniondc orientation();

    Vector3dc scale();

    Matrix4dc bodyToWorld();

    Matrix4dc worldToBody();

    long sequence();

    PhysicsPoseAvailability availability();

    default Vector3d localToWorldPosition(Vector3dc localPos) {
        return localToWorldPosition(localPos, new Vector3d());
    }

    default Vector3d localToWorldPosition(Vector3dc localPos, Vector3d dest) {
        // Null arguments throw NullPointerException naming the parameter.
        Objects.requireNonNull(localPos, "localPos");
        Objects.requireNonNull(dest, "dest");
        // transformPosition applies the matrix translation; the direction variants below use
        // transformDirection, which ignores it.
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

    /** Transform from model-space coordinates to world; model positions are shifted by the center of mass into body space. */
    default Matrix4dc modelToWorld() {
        Vector3dc centerOfMass = centerOfMassLocal();
        // A model point p maps to body point p - centerOfMass and then to world. With center
        // (0,1,0) and an identity bodyToWorld, model (0,1,0) lands at the world origin. A new
        // matrix is built on every call, including each modelToWorldPosition call.
        return new Matrix4d(bodyToWorld()).translate(-centerOfMass.x(), -centerOfMass.y(), -centerOfMass.z());
    }

    /** Transform from world coordinates into model-space coordinates; inverse of {@link #modelToWorld()}. */
    default Matrix4dc worldToModel() {
        Vector3dc centerOfMass = centerOfMassLocal();
        // Reverses the shift: world to body through worldToBody, then + centerOfMass. In the
        // example above, the world origin maps back to model (0,1,0).
        return new Matrix4d().translate(centerOfMass).mul(worldToBody());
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

    default boolean available() {
        // STALE still counts as usable; UNAVAILABLE and REMOVED do not.
        return availability() == PhysicsPoseAvailability.AVAILABLE
                || availability() == PhysicsPoseAvailability.GROUND
                || availability() == PhysicsPoseAvailability.STALE;
    }

    default boolean ground() {
        // True for a ground id whatever the availability, so an UNAVAILABLE snapshot with a ground
        // id still reports ground.
        return bodyId().isGround()
                || availability() == PhysicsPoseAvailability.GROUND;
    }

    /**
     * Only STALE; a stale pose also passes available().
     */
    default boolean stale() {
        return availability() == PhysicsPoseAvailability.STALE;
    }
}
