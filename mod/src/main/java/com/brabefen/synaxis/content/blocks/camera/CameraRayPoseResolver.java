/*
 * Static helpers that turn a camera's model-space position and local yaw and pitch into
 * world-space direction vectors, a roll angle and a view ray. A CameraPoseTransform supplies the
 * model-to-world mapping. It can come from a physics body view, from a render view, or be an
 * identity when nothing is supplied. The rotation policy decides whether directions are rotated by
 * the body, while positions pass through the transform whenever it reports itself available.
 * Near-zero directions fall back to +Z for forward and +Y for up.
 */
package com.brabefen.synaxis.content.blocks.camera;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.render.PhysicsPoseTransforms;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.ViewAngles;

import java.util.Objects;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class CameraRayPoseResolver {
    /**
     * EPSILON is compared against squared lengths, so any vector shorter than 1e-6 counts as zero.
     */
    private static final double EPSILON = 1.0e-12;
    /**
     * The ray starts this far along the forward direction from the camera's world position, not at
     * the position itself.
     */
    private static final double CAMERA_FORWARD_OFFSET = 0.6d;
    /**
     * Reports itself available and maps positions and directions unchanged. It stands in for null
     * transforms and for empty body views.
     */
    private static final CameraPoseTransform IDENTITY_TRANSFORM = new CameraPoseTransform() {
        @Override
        public boolean available() {
            return true;
        }

        @Override
        public Vector3d modelToWorldPosition(Vector3dc modelPosition, Vector3d dest) {
            return dest.set(modelPosition);
        }

        @Override
        public Vector3d localToWorldDirection(Vector3dc localDirection, Vector3d dest) {
            return dest.set(localDirection);
        }
    };

    private CameraRayPoseResolver() {
    }

    /**
     * For example, a world position of (0,0,0) with forward (0,0,1) and a range of 10 gives a
     * start of (0,0,0.6) and an end of (0,0,10.6). The end is measured from the offset start, so
     * the ray length equals rayRange.
     */
    public static CameraRayPose resolve(
            Vector3dc cameraModelPosition,
            double localYaw,
            double localPitch,
            CameraRotationPolicy rotationPolicy,
            double rayRange,
            CameraPoseTransform transform
    ) {
        Vector3d forward = worldForward(localYaw, localPitch, rotationPolicy, transform);
        // fma moves the fresh vector from worldPosition in place. The end is written to a new
        // vector, so start keeps its value.
        Vector3d start = worldPosition(cameraModelPosition, transform).fma(CAMERA_FORWARD_OFFSET, forward);
        Vector3d end = start.fma(rayRange, forward, new Vector3d());
        return new CameraRayPose(start, forward, end);
    }

    public static CameraRayPose resolveWorldForward(
            Vector3dc cameraModelPosition,
            Vector3dc worldForward,
            double rayRange,
            CameraPoseTransform transform
    ) {
        // The given direction is already in world space. It is only normalised and never passed
        // through the transform.
        Objects.requireNonNull(worldForward, "worldForward");
        Vector3d forward = normalizeOrForward(new Vector3d(worldForward));
        Vector3d start = worldPosition(cameraModelPosition, transform).fma(CAMERA_FORWARD_OFFSET, forward);
        Vector3d end = start.fma(rayRange, forward, new Vector3d());
        return new CameraRayPose(start, forward, end);
    }

    public static Vector3d worldPosition(Vector3dc cameraModelPosition, CameraPoseTransform transform) {
        Objects.requireNonNull(cameraModelPosition, "cameraModelPosition");
        CameraPoseTransform usable = usable(transform);
        // An unavailable transform still yields a copy of the model position, so callers always
        // get a new vector.
        if (!usable.available()) {
            return new Vector3d(cameraModelPosition);
        }
        return usable.modelToWorldPosition(cameraModelPosition, new Vector3d());
    }

    public static Vector3d worldForward(
            double localYaw,
            double localPitch,
            CameraRotationPolicy rotationPolicy,
            CameraPoseTransform transform
    ) {
        // The angles give a body-local direction. Under a following policy it is rotated into
        // world space; otherwise the angles act as world angles. A null policy counts as
        // FOLLOW_BODY.
        Vector3d forward = PhysicsPoseTransforms.forwardFromYawPitch(localYaw, localPitch);
        CameraRotationPolicy policy = rotationPolicy == null ? CameraRotationPolicy.FOLLOW_BODY : rotationPolicy;
        CameraPoseTransform usable = usable(transform);
        if (policy.followsBody() && usable.available()) {
            // Rotates the vector in place, reusing forward as both source and destination.
            usable.localToWorldDirection(forward, forward);
        }
        return normalizeOrForward(forward);
    }

    public static Vector3d worldUp(
            double localYaw,
            double localPitch,
            CameraRotationPolicy rotationPolicy,
            CameraPoseTransform transform
    ) {
        // The up vector follows the same policy and transform rules as worldForward, so the two
        // stay consistent.
        Vector3d up = localUpFromYawPitch(localYaw, localPitch);
        CameraRotationPolicy policy = rotationPolicy == null ? CameraRotationPolicy.FOLLOW_BODY : rotationPolicy;
        CameraPoseTransform usable = usable(transform);
        if (policy.followsBody() && usable.available()) {
            usable.localToWorldDirection(up, up);
        }
        return normalizeOrUp(up);
    }

    /**
     * Returns the signed angle in degrees from the up vector implied by the forward's own yaw and
     * pitch to the desired up. Both vectors are first flattened onto the plane perpendicular to
     * forward. The sign follows the right-hand rule about forward. If the desired up is parallel
     * to forward, its projection is near zero and the result is 0. Equal ups give sine 0 and
     * cosine 1, which is also 0.
     */
    public static double rollFromForwardAndUp(Vector3dc forward, Vector3dc desiredUp) {
        Vector3d normalForward = normalizeOrForward(new Vector3d(forward));
        ViewAngles angles = PhysicsPoseTransforms.yawPitchFromForward(normalForward);
        Vector3d baseUp = localUpFromYawPitch(angles.yaw(), angles.pitch());
        Vector3d targetUp = new Vector3d(desiredUp);
        projectPerpendicular(baseUp, normalForward);
        projectPerpendicular(targetUp, normalForward);
        if (baseUp.lengthSquared() < EPSILON || targetUp.lengthSquared() < EPSILON) {
            return 0.0d;
        }
        baseUp.normalize();
        targetUp.normalize();
        double sine = normalForward.dot(baseUp.cross(targetUp, new Vector3d()));
        double cosine = baseUp.dot(targetUp);
        return Math.toDegrees(Math.atan2(sine, cosine));
    }

    /**
     * A null or empty body maps to the available identity transform. This differs from
     * renderTransform, which reports unavailable in the same case.
     */
    public static CameraPoseTransform bodyTransform(PhysicsBodyView body) {
        if (body == null || body.isEmpty()) {
            return IDENTITY_TRANSFORM;
        }
        // The transform delegates to the captured view on each call, so it reflects whatever pose
        // that view holds at call time.
        return new CameraPoseTransform() {
            @Override
            public boolean available() {
                return true;
            }

            @Override
            public Vector3d modelToWorldPosition(Vector3dc modelPosition, Vector3d dest) {
                return body.modelToWorldPosition(modelPosition, dest);
            }

            @Override
            public Vector3d localToWorldDirection(Vector3dc localDirection, Vector3d dest) {
                return body.bodyToWorldDirection(localDirection, dest);
            }
        };
    }

    /**
     * A null or unavailable render view gives an identity mapping that reports itself unavailable,
     * so callers checking available() can tell it apart from a real pose.
     */
    public static CameraPoseTransform renderTransform(PhysicsRenderView body) {
        if (body == null || !body.available()) {
            return unavailableIdentityTransform();
        }
        return new CameraPoseTransform() {
            @Override
            public boolean available() {
                return true;
            }

            @Override
            public Vector3d modelToWorldPosition(Vector3dc modelPosition, Vector3d dest) {
                return body.modelToWorldPosition(modelPosition, dest);
            }

            @Override
            public Vector3d localToWorldDirection(Vector3dc localDirection, Vector3d dest) {
                return body.localToWorldDirection(localDirection, dest);
            }
        };
    }

    /**
     * A new instance is built on each call, and it maps positions and directions unchanged.
     */
    private static CameraPoseTransform unavailableIdentityTransform() {
        return new CameraPoseTransform() {
            @Override
            public boolean available() {
                return false;
            }

            @Override
            public Vector3d modelToWorldPosition(Vector3dc modelPosition, Vector3d dest) {
                return dest.set(modelPosition);
            }

            @Override
            public Vector3d localToWorldDirection(Vector3dc localDirection, Vector3d dest) {
                return dest.set(localDirection);
            }
        };
    }

    private static CameraPoseTransform usable(CameraPoseTransform transform) {
        return transform == null ? IDENTITY_TRANSFORM : transform;
    }

    /**
     * Changes the argument in place and returns that same vector.
     */
    private static Vector3d normalizeOrForward(Vector3d forward) {
        if (forward.lengthSquared() < EPSILON) {
            return forward.set(0.0d, 0.0d, 1.0d);
        }
        return forward.normalize();
    }

    private static Vector3d normalizeOrUp(Vector3d up) {
        if (up.lengthSquared() < EPSILON) {
            return up.set(0.0d, 1.0d, 0.0d);
        }
        return up.normalize();
    }

    /**
     * At yaw 0 and pitch 0 this gives (0,1,0). At yaw 0 and pitch 90 it gives (0,0,1), tilting up
     * together with the pitch.
     */
    private static Vector3d localUpFromYawPitch(double yawDegrees, double pitchDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        double sinYaw = Math.sin(yaw);
        double cosYaw = Math.cos(yaw);
        double sinPitch = Math.sin(pitch);
        double cosPitch = Math.cos(pitch);
        return new Vector3d(-sinYaw * sinPitch, cosPitch, cosYaw * sinPitch);
    }

    private static void projectPerpendicular(Vector3d vector, Vector3dc normal) {
        // Subtracts the part of vector along normal. This removes it fully only when normal has
        // unit length, which holds because the caller normalises forward first.
        vector.fma(-vector.dot(normal), normal);
    }

    /**
     * available() tells whether the mapping reflects a real pose. worldForward and worldUp rotate
     * directions only when it is true.
     */
    public interface CameraPoseTransform {
        boolean available();

        Vector3d modelToWorldPosition(Vector3dc modelPosition, Vector3d dest);

        Vector3d localToWorldDirection(Vector3dc localDirection, Vector3d dest);
    }
}
