/*
 * Converts camera orientation between body-relative and world-absolute forms. capture turns a
 * world forward vector into stored yaw and pitch in the frame its mode uses: body-local for
 * FOLLOW_BODY, world for ABSOLUTE. resolve goes the other way and returns local angles, world
 * angles and the world forward vector, and worldUp gives the matching up vector. Body frames come
 * through ViewTransform, built from a physics body view or a render view. Angles are degrees
 * wrapped into (-180, 180] with pitch clamped to [-90, 90], and near-zero vectors fall back to +Z
 * forward or +Y up.
 */
package com.brabefen.synaxis.foundation.camera;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.render.PhysicsPoseTransforms;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.ViewAngles;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class ViewPoseResolver {
    /**
     * Squared-length threshold below which a vector counts as zero.
     */
    private static final double EPSILON = 1.0e-12;

    /**
     * Shared for null transforms and empty bodies; it reports available, so callers run the
     * conversion, which just copies the vector.
     */
    private static final ViewTransform IDENTITY_TRANSFORM = new ViewTransform() {
        @Override
        public boolean available() {
            return true;
        }

        @Override
        public Vector3d localToWorldDirection(Vector3dc localDirection, Vector3d dest) {
            return dest.set(localDirection);
        }

        @Override
        public Vector3d worldToLocalDirection(Vector3dc worldDirection, Vector3d dest) {
            return dest.set(worldDirection);
        }
    };

    private ViewPoseResolver() {
    }

    public static CapturedViewInput capture(
            ViewRotationMode mode,
            Vector3dc worldForward,
            @Nullable ViewTransform transform
    ) {
        // A null mode becomes FOLLOW_BODY and a null or near-zero forward becomes +Z before any
        // angle is derived.
        ViewRotationMode resolvedMode = modeOrDefault(mode);
        Vector3d forward = normalizeOrForward(worldForward);
        ViewTransform usable = transformOrIdentity(transform);

        return switch (resolvedMode) {
            case FOLLOW_BODY ->
                    {
                        Vector3d localForward = new Vector3d(forward);
                        // If the transform is unavailable the forward stays in world space, so the
                        // stored angles are world angles.
                        if (usable.available()) {
                            usable.worldToLocalDirection(localForward, localForward);
                        }
                        ViewAngles angles = sanitizeAngles(PhysicsPoseTransforms.yawPitchFromForward(localForward));
                        yield new CapturedViewInput(resolvedMode, angles.yaw(), angles.pitch());
                    }
            case ABSOLUTE ->
                    {
                        ViewAngles angles = sanitizeAngles(PhysicsPoseTransforms.yawPitchFromForward(forward));
                        yield new CapturedViewInput(resolvedMode, angles.yaw(), angles.pitch());
                    }
        };
    }

    /**
     * Inputs are wrapped and pitch is clamped first; e.g. yaw 540 wraps to 180 and pitch 120
     * clamps to 90.
     */
    public static ResolvedViewPose resolve(
            ViewRotationMode mode,
            double yaw,
            double pitch,
            @Nullable ViewTransform transform
    ) {
        ViewRotationMode resolvedMode = modeOrDefault(mode);
        ViewTransform usable = transformOrIdentity(transform);
        double viewYaw = sanitizeAngleDegrees(yaw);
        double viewPitch = clampPitch(sanitizeAngleDegrees(pitch));

        return switch (resolvedMode) {
            case FOLLOW_BODY -> resolveFollowBody(viewYaw, viewPitch, usable);
            case ABSOLUTE -> resolveAbsolute(viewYaw, viewPitch, usable);
        };
    }

    public static ViewTransform bodyTransform(@Nullable PhysicsBodyView body) {
        // A null or empty body gets the shared identity, which reports available.
        if (body == null || body.isEmpty()) {
            return IDENTITY_TRANSFORM;
        }
        return new ViewTransform() {
            @Override
            public boolean available() {
                return true;
            }

            @Override
            public Vector3d localToWorldDirection(Vector3dc localDirection, Vector3d dest) {
                return body.bodyToWorldDirection(localDirection, dest);
            }

            @Override
            public Vector3d worldToLocalDirection(Vector3dc worldDirection, Vector3d dest) {
                return body.worldToBodyDirection(worldDirection, dest);
            }
        };
    }

    public static ViewTransform renderTransform(@Nullable PhysicsRenderView body) {
        // Unlike bodyTransform, a missing render view yields a transform that reports unavailable,
        // so the mode conversions and worldUp skip it.
        if (body == null || !body.available()) {
            return unavailableIdentityTransform();
        }
        return new ViewTransform() {
            @Override
            public boolean available() {
                return true;
            }

            @Override
            public Vector3d localToWorldDirection(Vector3dc localDirection, Vector3d dest) {
                return body.localToWorldDirection(localDirection, dest);
            }

            @Override
            public Vector3d worldToLocalDirection(Vector3dc worldDirection, Vector3d dest) {
                return body.worldToLocalDirection(worldDirection, dest);
            }
        };
    }

    public static Vector3d forwardFromYawPitch(double yaw, double pitch) {
        // Renormalizes the result of PhysicsPoseTransforms, falling back to +Z when it is near
        // zero.
        return normalizeOrForward(PhysicsPoseTransforms.forwardFromYawPitch(yaw, pitch));
    }

    public static Vector3d worldUp(
            ViewRotationMode mode,
            double yaw,
            double pitch,
            @Nullable ViewTransform transform
    ) {
        ViewRotationMode resolvedMode = modeOrDefault(mode);
        ViewTransform usable = transformOrIdentity(transform);
        double viewYaw = sanitizeAngleDegrees(yaw);
        double viewPitch = clampPitch(sanitizeAngleDegrees(pitch));
        Vector3d up = upFromYawPitch(viewYaw, viewPitch);
        // Only FOLLOW_BODY rotates up into world space, because ABSOLUTE angles already describe
        // the world frame.
        if (resolvedMode == ViewRotationMode.FOLLOW_BODY && usable.available()) {
            usable.localToWorldDirection(up, up);
        }
        return normalizeOrUp(up);
    }

    /**
     * Direction-only mapping between a body's local frame and the world; available tells callers
     * whether to apply it.
     */
    public interface ViewTransform {
        boolean available();

        Vector3d localToWorldDirection(Vector3dc localDirection, Vector3d dest);

        Vector3d worldToLocalDirection(Vector3dc worldDirection, Vector3d dest);
    }

    /**
     * Mode and angles as they are stored.
     */
    public record CapturedViewInput(ViewRotationMode mode, double yaw, double pitch) {
    }

    /**
     * viewYaw and viewPitch echo the sanitized input: in FOLLOW_BODY they equal the local angles,
     * in ABSOLUTE the world angles. absForward is the world-space forward in both modes.
     */
    public record ResolvedViewPose(
            ViewRotationMode mode,
            double viewYaw,
            double viewPitch,
            double localYaw,
            double localPitch,
            double worldYaw,
            double worldPitch,
            double absForwardX,
            double absForwardY,
            double absForwardZ
    ) {
        /**
         * Builds a new vector on each call.
         */
        public Vector3d absForward() {
            return new Vector3d(absForwardX, absForwardY, absForwardZ);
        }
    }

    private static ResolvedViewPose resolveFollowBody(double viewYaw, double viewPitch, ViewTransform transform) {
        // The local forward is rotated to world and renormalized before the world angles are
        // derived from it.
        Vector3d localForward = forwardFromYawPitch(viewYaw, viewPitch);
        Vector3d absForward = new Vector3d(localForward);
        if (transform.available()) {
            transform.localToWorldDirection(absForward, absForward);
        }
        absForward = normalizeOrForward(absForward);
        ViewAngles worldAngles = sanitizeAngles(PhysicsPoseTransforms.yawPitchFromForward(absForward));
        return new ResolvedViewPose(
                ViewRotationMode.FOLLOW_BODY,
                viewYaw,
                viewPitch,
                viewYaw,
                viewPitch,
                worldAngles.yaw(),
                worldAngles.pitch(),
                absForward.x(),
                absForward.y(),
                absForward.z()
        );
    }

    private static ResolvedViewPose resolveAbsolute(double viewYaw, double viewPitch, ViewTransform transform) {
        Vector3d absForward = forwardFromYawPitch(viewYaw, viewPitch);
        Vector3d localForward = new Vector3d(absForward);
        // Without an available transform the local angles equal the world angles.
        if (transform.available()) {
            transform.worldToLocalDirection(localForward, localForward);
        }
        ViewAngles localAngles = sanitizeAngles(PhysicsPoseTransforms.yawPitchFromForward(localForward));
        return new ResolvedViewPose(
                ViewRotationMode.ABSOLUTE,
                viewYaw,
                viewPitch,
                localAngles.yaw(),
                localAngles.pitch(),
                viewYaw,
                viewPitch,
                absForward.x(),
                absForward.y(),
                absForward.z()
        );
    }

    private static ViewRotationMode modeOrDefault(@Nullable ViewRotationMode mode) {
        return mode == null ? ViewRotationMode.FOLLOW_BODY : mode;
    }

    private static ViewTransform transformOrIdentity(@Nullable ViewTransform transform) {
        return transform == null ? IDENTITY_TRANSFORM : transform;
    }

    /**
     * Identity mapping that reports unavailable, so callers that check available() skip it.
     */
    private static ViewTransform unavailableIdentityTransform() {
        return new ViewTransform() {
            @Override
            public boolean available() {
                return false;
            }

            @Override
            public Vector3d localToWorldDirection(Vector3dc localDirection, Vector3d dest) {
                return dest.set(localDirection);
            }

            @Override
            public Vector3d worldToLocalDirection(Vector3dc worldDirection, Vector3d dest) {
                return dest.set(worldDirection);
            }
        };
    }

    /**
     * Puts derived angles into the same ranges as sanitized input.
     */
    private static ViewAngles sanitizeAngles(ViewAngles angles) {
        return new ViewAngles(sanitizeAngleDegrees(angles.yaw()), clampPitch(sanitizeAngleDegrees(angles.pitch())));
    }

    private static Vector3d normalizeOrForward(Vector3dc forward) {
        // Works on a copy, so the caller's vector is left unchanged.
        Vector3d normalized = forward == null ? new Vector3d(0, 0, 1) : new Vector3d(forward);
        if (normalized.lengthSquared() < EPSILON) {
            return normalized.set(0, 0, 1);
        }
        return normalized.normalize();
    }

    private static Vector3d normalizeOrUp(Vector3d up) {
        // Changes and returns the given vector itself.
        if (up.lengthSquared() < EPSILON) {
            return up.set(0, 1, 0);
        }
        return up.normalize();
    }

    /**
     * Up vector for a yaw and pitch in degrees: yaw 0, pitch 0 gives (0, 1, 0), and pitch 90 tilts
     * it to (0, 0, 1).
     */
    private static Vector3d upFromYawPitch(double yawDegrees, double pitchDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        double sinYaw = Math.sin(yaw);
        double cosYaw = Math.cos(yaw);
        double sinPitch = Math.sin(pitch);
        double cosPitch = Math.cos(pitch);
        return new Vector3d(-sinYaw * sinPitch, cosPitch, cosYaw * sinPitch);
    }

    // Wraps into (-180, 180]; non-finite input becomes 0.
    private static double sanitizeAngleDegrees(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        // Java's % keeps the dividend's sign: -450 gives -90; 190 becomes -170 below, and -180
        // becomes 180.
        double wrapped = value % 360.0;
        if (wrapped > 180.0) {
            wrapped -= 360.0;
        }
        if (wrapped <= -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }

    /**
     * Clamps after wrapping, so a pitch of 100 becomes 90 rather than folding back over the top.
     */
    private static double clampPitch(double pitch) {
        return Math.max(-90.0, Math.min(90.0, pitch));
    }
}
