/*
 * Converts between Minecraft yaw/pitch angles, forward vectors and orientations relative to a
 * physics body. The angle methods turn angles into a unit forward vector and back. The body
 * methods move directions and quaternions between world and body-local frames through the view's
 * matrices and orientation, so a local view goes from angles to a local forward and then to a
 * world forward. Every body method treats a null body as the identity frame. Overloads taking dest
 * write into it and return it; the others allocate.
 */
package com.brabefen.synaxis.foundation.physics.render;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class PhysicsPoseTransforms {
    /**
     * Squared-length threshold below which a forward vector counts as zero and is replaced by +Z.
     */
    private static final double EPSILON = 1.0e-12;

    private PhysicsPoseTransforms() {}

    /** Returns the Minecraft-style forward vector for yaw and pitch. +Z is forward in model space. */
    public static Vector3d forwardFromYawPitch(double yawDegrees, double pitchDegrees) {
        return forwardFromYawPitch(yawDegrees, pitchDegrees, new Vector3d());
    }

    public static Vector3d forwardFromYawPitch(double yawDegrees, double pitchDegrees, Vector3d dest) {
        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        double cosPitch = Math.cos(pitch);
        // Yaw 0 and pitch 0 give (0,0,1); yaw 90 gives (-1,0,0); positive pitch points down, so
        // pitch 90 gives (0,-1,0).
        return dest.set(-Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public static ViewAngles yawPitchFromForward(Vector3dc forward) {
        Vector3d normal = normalizeOrForward(forward);
        double horizontal = Math.sqrt(normal.x * normal.x + normal.z * normal.z);
        // The atan2 calls invert forwardFromYawPitch: (-1,0,0) gives yaw atan2(1,0)=90 and pitch
        // 0, and because the horizontal length is never negative, pitch stays within [-90,90].
        double yaw = Math.toDegrees(Math.atan2(-normal.x, normal.z));
        double pitch = Math.toDegrees(Math.atan2(-normal.y, horizontal));
        return new ViewAngles(yaw, pitch);
    }

    /** Converts body-local view angles/direction into a world-space view direction. */
    public static Vector3d localViewToWorld(PhysicsRenderView body, double localYawDegrees, double localPitchDegrees) {
        return localViewToWorld(body, localYawDegrees, localPitchDegrees, new Vector3d());
    }

    public static Vector3d localViewToWorld(PhysicsRenderView body, double localYawDegrees, double localPitchDegrees, Vector3d dest) {
        // dest first holds the local forward, then serves as both source and target of the body
        // transform.
        forwardFromYawPitch(localYawDegrees, localPitchDegrees, dest);
        return localForwardToWorld(body, dest, dest);
    }

    /** Converts a world-space view direction into yaw/pitch angles relative to {@code body}. */
    public static ViewAngles worldViewToLocal(PhysicsRenderView body, Vector3dc worldForward) {
        return yawPitchFromForward(worldForwardToLocal(body, worldForward, new Vector3d()));
    }

    public static Vector3d localForwardToWorld(PhysicsRenderView body, Vector3dc localForward) {
        return localForwardToWorld(body, localForward, new Vector3d());
    }

    public static Vector3d localForwardToWorld(PhysicsRenderView body, Vector3dc localForward, Vector3d dest) {
        if (body == null) {
            return dest.set(localForward);
        }
        // Uses the body matrix's direction transform, so any scale in that matrix changes the
        // length; yawPitchFromForward normalizes before taking angles.
        return body.localToWorldDirection(localForward, dest);
    }

    public static Vector3d worldForwardToLocal(PhysicsRenderView body, Vector3dc worldForward) {
        return worldForwardToLocal(body, worldForward, new Vector3d());
    }

    public static Vector3d worldForwardToLocal(PhysicsRenderView body, Vector3dc worldForward, Vector3d dest) {
        if (body == null) {
            return dest.set(worldForward);
        }
        return body.worldToLocalDirection(worldForward, dest);
    }

    /** Converts a body-local rotation into a world-space rotation. */
    public static Quaterniond localOrientationToWorld(PhysicsRenderView body, Quaterniondc localOrientation) {
        return localOrientationToWorld(body, localOrientation, new Quaterniond());
    }

    public static Quaterniond localOrientationToWorld(PhysicsRenderView body, Quaterniondc localOrientation, Quaterniond dest) {
        if (body == null) {
            return dest.set(localOrientation).normalize();
        }
        // The body rotation is applied after the local one: world = body * local.
        return dest.set(body.orientation()).mul(localOrientation).normalize();
    }

    /** Converts a world-space rotation into a rotation relative to {@code body}. */
    public static Quaterniond worldOrientationToLocal(PhysicsRenderView body, Quaterniondc worldOrientation) {
        return worldOrientationToLocal(body, worldOrientation, new Quaterniond());
    }

    public static Quaterniond worldOrientationToLocal(PhysicsRenderView body, Quaterniondc worldOrientation, Quaterniond dest) {
        if (body == null) {
            return dest.set(worldOrientation).normalize();
        }
        // The conjugate equals the inverse for a unit orientation, giving local = body⁻¹ * world,
        // and normalize keeps the result unit length.
        return dest.set(body.orientation()).conjugate().mul(worldOrientation).normalize();
    }

    private static Vector3d normalizeOrForward(Vector3dc forward) {
        Vector3d normal = forward == null ? new Vector3d(0.0, 0.0, 1.0) : new Vector3d(forward);
        if (normal.lengthSquared() < EPSILON) {
            return normal.set(0.0, 0.0, 1.0);
        }
        return normal.normalize();
    }
}
