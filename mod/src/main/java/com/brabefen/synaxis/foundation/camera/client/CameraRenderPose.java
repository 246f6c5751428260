/*
 * Builds an immutable render pose for a camera: a position, a unit rotation quaternion and
 * third-person framing values. Every constructor and fromView factory ends in the compact
 * constructor, which replaces null, non-finite or out-of-range inputs with defaults. Shorter
 * constructors fill in a 4.0 orbit distance and 1.0 offset scales. fromView turns view yaw and
 * pitch into a quaternion and, in FOLLOW_BODY mode, composes it with a physics body's orientation.
 * The yaw, pitch and roll accessors invert rotationFromCameraAngles, and
 * thirdPersonDistanceFromModelBounds derives an orbit distance from integer model bounds.
 */
package com.brabefen.synaxis.foundation.camera.client;

import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.primitives.AABBic;

/**
 * Accessors return the sanitized components, which may differ from the arguments callers passed
 * in.
 */
public record CameraRenderPose(Vec3 position,
                               Quaternionf rotation,
                               boolean detached,
                               boolean thirdPerson,
                               boolean thirdPersonReverse,
                               double thirdPersonDistance,
                               double thirdPersonBackwardScale,
                               double thirdPersonVerticalScale) {

    /**
     * Fallback for a missing or degenerate model box and for a non-finite or non-positive
     * distance, and also the lower bound on any distance derived from bounds.
     */
    private static final double DEFAULT_THIRD_PERSON_DISTANCE = 4.0;
    private static final double DEFAULT_THIRD_PERSON_OFFSET_SCALE = 1.0;

    public CameraRenderPose {
        position = position == null ? Vec3.ZERO : position;
        // The quaternion is copied before it is normalized, so changing the caller's instance
        // later does not change this pose.
        rotation = rotation == null ? new Quaternionf() : new Quaternionf(rotation).normalize();
        // A third-person pose is always detached, whatever detached value was passed.
        detached = detached || thirdPerson;
        thirdPersonDistance = sanitizeThirdPersonDistance(thirdPersonDistance);
        // Offset scales accept zero, while the distance must be strictly positive. NaN, infinities
        // and negative values fall back to 1.0.
        thirdPersonBackwardScale = sanitizeThirdPersonOffsetScale(thirdPersonBackwardScale);
        thirdPersonVerticalScale = sanitizeThirdPersonOffsetScale(thirdPersonVerticalScale);
    }

    public CameraRenderPose(Vec3 position, Quaternionf rotation, boolean detached,
                            boolean thirdPerson, boolean thirdPersonReverse, double thirdPersonDistance) {
        this(position, rotation, detached, thirdPerson, thirdPersonReverse, thirdPersonDistance, 1.0, 1.0);
    }

    public CameraRenderPose(Vec3 position, Quaternionf rotation, boolean detached) {
        this(position, rotation, detached, false, false, DEFAULT_THIRD_PERSON_DISTANCE);
    }

    /**
     * Angles are in degrees, and this overload marks the pose as detached.
     */
    public CameraRenderPose(Vec3 position, float yaw, float pitch, float roll) {
        this(position, yaw, pitch, roll, true);
    }

    public CameraRenderPose(Vec3 position, float yaw, float pitch, float roll, boolean detached) {
        this(position, rotationFromCameraAngles(yaw, pitch, roll), detached);
    }

    public static CameraRenderPose fromView(Vec3 position,
                                            ViewRotationMode mode,
                                            double yaw,
                                            double pitch,
                                            @Nullable PhysicsRenderView body,
                                            boolean detached) {
        return fromView(position, mode, yaw, pitch, body, detached, false, false, DEFAULT_THIRD_PERSON_DISTANCE);
    }

    public static CameraRenderPose fromView(Vec3 position,
                                            ViewRotationMode mode,
                                            double yaw,
                                            double pitch,
                                            @Nullable PhysicsRenderView body,
                                            boolean detached,
                                            boolean thirdPerson,
                                            boolean thirdPersonReverse,
                                            double thirdPersonDistance) {
        return fromView(position, mode, yaw, pitch, body, detached, thirdPerson, thirdPersonReverse,
                thirdPersonDistance, DEFAULT_THIRD_PERSON_OFFSET_SCALE, DEFAULT_THIRD_PERSON_OFFSET_SCALE);
    }

    public static CameraRenderPose fromView(Vec3 position,
                                            ViewRotationMode mode,
                                            double yaw,
                                            double pitch,
                                            @Nullable PhysicsRenderView body,
                                            boolean detached,
                                            boolean thirdPerson,
                                            boolean thirdPersonReverse,
                                            double thirdPersonDistance,
                                            double thirdPersonBackwardScale,
                                            double thirdPersonVerticalScale) {
        // A null mode is treated as FOLLOW_BODY.
        ViewRotationMode resolvedMode = mode == null ? ViewRotationMode.FOLLOW_BODY : mode;
        // Rotation from the view angles; in FOLLOW_BODY mode it is applied on top of the body orientation.
        Quaternionf viewRotation = rotationFromCameraAngles((float) yaw, (float) pitch, 0.0f);
        // If the body is missing or unavailable, the view rotation is used unchanged even in
        // FOLLOW_BODY mode, so the view effectively becomes absolute.
        if (resolvedMode == ViewRotationMode.FOLLOW_BODY && body != null && body.available()) {
            // premul makes the result body times view, so the yaw and pitch are applied in the
            // body's local frame.
            viewRotation.premul(new Quaternionf(body.orientation()));
        }
        return new CameraRenderPose(position, viewRotation, detached, thirdPerson, thirdPersonReverse,
                thirdPersonDistance, thirdPersonBackwardScale, thirdPersonVerticalScale);
    }

    /**
     * The rotation as camera angles in degrees, the inverse of rotationFromCameraAngles: yaw in
     * [-180, 180), pitch and roll as the YXZ decomposition gives them.
     */
    public float yaw() {
        // rotationFromCameraAngles stores Y as pi minus yaw, so this line undoes that. For yaw
        // -170 the stored Y angle is 350 degrees, which decomposes as -10. Then 180 - (-10) = 190,
        // which wraps to -170.
        return Mth.wrapDegrees(180.0f - eulerAnglesYXZ().y * Mth.RAD_TO_DEG);
    }

    public float pitch() {
        // Negated to match the negated pitch in rotationFromCameraAngles.
        return -eulerAnglesYXZ().x * Mth.RAD_TO_DEG;
    }

    public float roll() {
        return eulerAnglesYXZ().z * Mth.RAD_TO_DEG;
    }

    /**
     * Each call decomposes the quaternion again into a new vector. Calling all three angle getters
     * therefore does the work three times.
     */
    private Vector3f eulerAnglesYXZ() {
        return rotation.getEulerAnglesYXZ(new Vector3f());
    }

    /**
     * rotationYXZ applies yaw about Y, then pitch about X, then roll about Z. Yaw is negated and
     * offset by pi, and pitch is negated. With all angles at zero, the result is a half turn about
     * Y.
     */
    public static Quaternionf rotationFromCameraAngles(float yaw, float pitch, float roll) {
        return new Quaternionf()
                .rotationYXZ(
                        Mth.PI - yaw * Mth.DEG_TO_RAD,
                        -pitch * Mth.DEG_TO_RAD,
                        roll * Mth.DEG_TO_RAD);
    }

    /**
     * Averages the three box extents and triples the result, never going below 4.0. A 2x3x4 box
     * averages 3 and gives 9.0. A 1x1x1 box gives 3.0, which is raised to 4.0.
     */
    public static double thirdPersonDistanceFromModelBounds(@Nullable AABBic modelBounds) {
        if (modelBounds == null) {
            return DEFAULT_THIRD_PERSON_DISTANCE;
        }
        int dx = modelBounds.maxX() - modelBounds.minX();
        int dy = modelBounds.maxY() - modelBounds.minY();
        int dz = modelBounds.maxZ() - modelBounds.minZ();
        // The default is returned only when every extent is zero or negative. If the extents are
        // mixed, for example -5, 1 and 1, the average is -1 and the max below raises the result to
        // 4.0.
        if (dx <= 0 && dy <= 0 && dz <= 0) {
            return DEFAULT_THIRD_PERSON_DISTANCE;
        }
        double diagonalScale = (dx + dy + dz) / 3.0;
        return Math.max(diagonalScale * 3, DEFAULT_THIRD_PERSON_DISTANCE);
    }

    private static double sanitizeThirdPersonDistance(double value) {
        return Double.isFinite(value) && value > 0.0 ? value : DEFAULT_THIRD_PERSON_DISTANCE;
    }

    private static double sanitizeThirdPersonOffsetScale(double value) {
        return Double.isFinite(value) && value >= 0.0 ? value : DEFAULT_THIRD_PERSON_OFFSET_SCALE;
    }
}
