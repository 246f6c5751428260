/*
 * Static helpers that turn a camera's model-space position and local yaw and pitch into
 * world-space rays and orientation vectors. resolve combines worldForward and worldPosition: the
 * start is placed 0.6 units ahead of the camera along forward, and the end rayRange further on.
 * Body motion enters only through CameraPoseTransform. bodyTransform and renderTransform adapt a
 * physics body or a render view, and a null transform falls back to a pass-through identity.
 * Direction results are normalized, with +Z and +Y as fallbacks for near-zero vectors.
 * rollFromForwardAndUp measures the roll between the up implied by a forward vector and a desired
 * up.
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
     * Compared against squared lengths, so any vector shorter than 1e-6 counts as zero.
     */
    private static final double EPSILON = 1.0E-12;
    private static final double CAMERA_FORWARD_OFFSET = .6;
    /**
     * A pass-through that reports available. It is used for a null transform and for a null or
     * empty body, so positions and directions come through unchanged.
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

    public static CameraRayPose resolve(
            Vector3dc cameraModelPosition,
            double localYaw,
            double localPitch,
            CameraRotationPolicy rotationPolicy,
            double rayRange,
            CameraPoseTransform transform
    ) {
        // forward must be computed first because the start point is offset along it. fma then
        // moves the fresh vector from worldPosition in place. For example, with an identity
        // transform, camera at the origin, forward (0,0,1) and range 10, the start is (0,0,0.6)
        // and the end is (0,0,10.6).
        Vector3d forward = worldForward(localYaw, localPitch, rotationPolicy, transform);
        Vector3d start = worldPosition(cameraModelPosition, transform).fma(CAMERA_FORWARD_OFFSET, forward);
        // Writing into a new vector keeps start intact; the default fma would overwrite it.
        Vector3d end = start.fma(rayRange, forward, new Vector3d());
        return new CameraRayPose(start, forward, end);
    }

    public static Vector3d worldPosition(Vector3dc cameraModelPosition, CameraPoseTransform transform) {
        Objects.requireNonNull(cameraModelPosition, "cameraModelPosition");
        CameraPoseTransform usable = usable(transform);
        // An unavailable transform yields a copy of the model position, so the caller always gets
        // a new vector it may change.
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
        // A null policy means FOLLOW_BODY. The direction is rotated into world space only when the
        // policy follows the body and the transform is available; otherwise the local direction is
        // used as the world direction. The rotation writes back into the same vector.
        Vector3d forward = PhysicsPoseTransforms.forwardFromYawPitch(localYaw, localPitch);
        CameraRotationPolicy policy = rotationPolicy == null ? CameraRotationPolicy.FOLLOW_BODY : rotationPolicy;
        CameraPoseTransform usable = usable(transform);
        if (policy.followsBody() && usable.available()) {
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
        // Mirrors worldForward for the camera's up vector and falls back to +Y instead of +Z.
        Vector3d up = localUpFromYawPitch(localYaw, localPitch);
        CameraRotationPolicy policy = rotationPolicy == null ? CameraRotationPolicy.FOLLOW_BODY : rotationPolicy;
        CameraPoseTransform usable = usable(transform);
        if (policy.followsBody() && usable.available()) {
            usable.localToWorldDirection(up, up);
        }
        return normalizeOrUp(up);
    }

    /**
     * Builds the zero-roll up for the forward vector's own yaw and pitch, then projects it and the
     * desired up onto the plane normal to forward. The signed angle between them comes from atan2,
     * with the sine taken along forward, and lies in (−180, 180] degrees. If either projection is
     * near zero, for example when the desired up is parallel to forward, the result is 0. Equal
     * ups also give sine 0 and cosine 1, so 0°.
     */
    public static double rollFromForwardAndUp(Vector3dc forward, Vector3dc desiredUp) {
        Vector3d normalForward = normalizeOrForward(new Vector3d(forward));
        ViewAngles angles = PhysicsPoseTransforms.yawPitchFromForward(normalForward);
        Vector3d baseUp = localUpFromYawPitch(angles.yaw(), angles.pitch());
        Vector3d targetUp = new Vector3d(desiredUp);
        projectPerpendicular(baseUp, normalForward);
        projectPerpendicular(targetUp, normalForward);
        if (baseUp.lengthSquared() < EPSILON || targetUp.lengthSquared() < EPSILON) {
            return 0.0;
        }
        baseUp.normalize();
        targetUp.normalize();
        double sine = normalForward.dot(baseUp.cross(targetUp, new Vector3d()));
        double cosine = baseUp.dot(targetUp);
        return Math.toDegrees(Math.atan2(sine, cosine));
    }

    public static CameraPoseTransform bodyTransform(PhysicsBodyView body) {
        if (body == null || body.isEmpty()) {
            return IDENTITY_TRANSFORM;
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
                return body.bodyToWorldDirection(localDirection, dest);
            }
        };
    }

    /**
     * A missing or unavailable render view yields a pass-through that reports unavailable.
     * worldPosition then copies the model position, and worldForward leaves directions in local
     * space.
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
     * Mutates and returns the same instance. A near-zero vector is replaced by +Z instead of being
     * normalized, which would divide by a near-zero length.
     */
    private static Vector3d normalizeOrForward(Vector3d forward) {
        if (forward.lengthSquared() < EPSILON) {
            return forward.set(0.0, 0.0, 1.0);
        }
        return forward.normalize();
    }

    private static Vector3d normalizeOrUp(Vector3d up) {
        if (up.lengthSquared() < EPSILON) {
            return up.set(0.0, 1.0, 0.0);
        }
        return up.normalize();
    }

    /**
     * Always unit length, because its squared length reduces to sin²(pitch) + cos²(pitch). At yaw
     * 0 it gives (0,1,0) for pitch 0 and (0,0,1) for pitch 90.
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

    /**
     * Removes the component along normal in place; this is exact only for a unit-length normal,
     * which both callers supply. For example, (0,1,1) with normal (0,0,1) becomes (0,1,0).
     */
    private static void projectPerpendicular(Vector3d vector, Vector3dc normal) {
        vector.fma(-vector.dot(normal), normal);
    }

    /**
     * available tells callers whether a body transform is in effect. Both mapping methods write
     * into dest and return it, and callers may pass the same vector as source and dest.
     */
    public interface CameraPoseTransform {
        boolean available();

        Vector3d modelToWorldPosition(Vector3dc modelPosition, Vector3d dest);

        Vector3d localToWorldDirection(Vector3dc localDirection, Vector3d dest);
    }
}
