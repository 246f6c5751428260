/*
 * Holds the latest client camera look direction as one immutable snapshot, so any thread that
 * reads it gets a direction, sequence number and kind that belong together. The two public capture
 * methods tag a direction as either a control source or a rendered pose. Each capture advances a
 * shared counter and replaces the whole snapshot. Readers derive from a snapshot a forward unit
 * vector, an up vector, yaw/pitch angles or captured view input. A near-zero vector falls back to
 * +Z forward or +Y up.
 */
package com.brabefen.synaxis.foundation.camera.client;

import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.physics.render.PhysicsPoseTransforms;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.ViewAngles;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class ClientViewFrameSource {
    /**
     * Squared-length cutoff: a vector shorter than 1e-6 counts as zero and is replaced by a
     * default axis.
     */
    private static final double EPSILON = 1.0E-12;
    /**
     * Starts as +Z forward with sequence 0 and control kind, so a reader that runs before any
     * capture still gets a usable direction.
     */
    private static volatile Snapshot snapshot = Snapshot.of(
        new Vector3d(0.0, 0.0, 1.0),
        0L,
        FrameKind.CONTROL_SOURCE
    );
    /**
     * Counter stamped into each new snapshot; the first capture gets 1, so sequence 0 only appears
     * on the initial snapshot.
     */
    private static volatile long sequence = 0L;

    private ClientViewFrameSource() {
    }

    public static void captureControlCameraLook(@Nullable Vector3dc controlForward) {
        captureCameraLook(controlForward, FrameKind.CONTROL_SOURCE);
    }

    public static void captureRenderedCameraLook(@Nullable Vector3dc renderedForward) {
        captureCameraLook(renderedForward, FrameKind.RENDERED_POSE);
    }

    /**
     * A null direction reuses the previous forward, but the sequence still advances and the kind
     * is replaced, so consumers see a new frame with the old look. The direction is normalized
     * before storing, so a zero vector becomes +Z.
     */
    private static void captureCameraLook(@Nullable Vector3dc renderedForward, FrameKind kind) {
        Snapshot previous = snapshot;
        Vector3d rendered = normalizeOrForward(renderedForward == null ? previous.renderedForward() : renderedForward);
        snapshot = Snapshot.of(rendered, ++sequence, kind);
    }

    public static Snapshot snapshot() {
        return snapshot;
    }

    public enum RotationFrame {
        WORLD_ABSOLUTE,
        FOLLOW_BODY,
        RENDERED_CAMERA
    }

    public enum FrameKind {
        CONTROL_SOURCE,
        RENDERED_POSE
    }

    public record Snapshot(
        double renderedX,
        double renderedY,
        double renderedZ,
        long sequence,
        FrameKind kind
    ) {
        /**
         * Copies the components out, so later changes to the caller's vector don't reach the
         * snapshot; a null kind falls back to control source.
         */
        private static Snapshot of(
            Vector3dc renderedForward,
            long sequence,
            FrameKind kind
        ) {
            return new Snapshot(
                renderedForward.x(), renderedForward.y(), renderedForward.z(),
                sequence,
                kind == null ? FrameKind.CONTROL_SOURCE : kind
            );
        }

        public boolean isControlSource() {
            return kind == FrameKind.CONTROL_SOURCE;
        }

        /**
         * Builds and normalizes a fresh vector on each call, so callers may modify the result
         * freely.
         */
        public Vector3d renderedForward() {
            return normalizeOrForward(new Vector3d(renderedX, renderedY, renderedZ));
        }

        public Vector3d renderedUp() {
            ViewAngles angles = PhysicsPoseTransforms.yawPitchFromForward(renderedForward());
            return normalizeOrUp(upFromYawPitch(angles.yaw(), angles.pitch()));
        }

        public ViewPoseResolver.CapturedViewInput capture(
            ViewRotationMode mode,
            @Nullable PhysicsRenderView body
        ) {
            return ViewPoseResolver.capture(
                mode,
                renderedForward(),
                ViewPoseResolver.renderTransform(body)
            );
        }

        public Vector3d worldForward(
            RotationFrame frame,
            @Nullable PhysicsRenderView body
        ) {
            return switch (frame == null ? RotationFrame.WORLD_ABSOLUTE : frame) {
                case WORLD_ABSOLUTE, RENDERED_CAMERA -> renderedForward();
                case FOLLOW_BODY -> renderedForward();
            };
        }

        public Vector3d worldUp(
            RotationFrame frame,
            @Nullable PhysicsRenderView body
        ) {
            return switch (frame == null ? RotationFrame.WORLD_ABSOLUTE : frame) {
                case WORLD_ABSOLUTE, RENDERED_CAMERA -> renderedUp();
                case FOLLOW_BODY -> renderedUp();
            };
        }

        public ViewAngles worldAngles(
            RotationFrame frame,
            @Nullable PhysicsRenderView body
        ) {
            return PhysicsPoseTransforms.yawPitchFromForward(worldForward(frame, body));
        }

        /**
         * Rotates the forward into the body's local frame in place, only when a body is given and
         * available; otherwise the result equals worldAngles.
         */
        public ViewAngles localAngles(
            RotationFrame frame,
            @Nullable PhysicsRenderView body
        ) {
            Vector3d forward = worldForward(frame, body);
            if (body != null && body.available()) {
                body.worldToLocalDirection(forward, forward);
            }
            return PhysicsPoseTransforms.yawPitchFromForward(forward);
        }
    }

    private static Vector3d normalizeOrForward(Vector3dc forward) {
        Vector3d result = forward == null ? new Vector3d(0.0, 0.0, 1.0) : new Vector3d(forward);
        if (result.lengthSquared() < EPSILON) {
            return result.set(0.0, 0.0, 1.0);
        }
        return result.normalize();
    }

    private static Vector3d normalizeOrUp(Vector3dc up) {
        Vector3d result = up == null ? new Vector3d(0.0, 1.0, 0.0) : new Vector3d(up);
        if (result.lengthSquared() < EPSILON) {
            return result.set(0.0, 1.0, 0.0);
        }
        return result.normalize();
    }

    /**
     * Takes degrees. Example: yaw 0 and pitch 0 give (0, 1, 0); yaw 0 and pitch 90 give (0, 0, 1).
     * The result is unit length for any input, because x² + z² reduces to sin²pitch and y² is
     * cos²pitch.
     */
    private static Vector3d upFromYawPitch(double yawDegrees, double pitchDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        double sinYaw = Math.sin(yaw);
        double cosYaw = Math.cos(yaw);
        double sinPitch = Math.sin(pitch);
        double cosPitch = Math.cos(pitch);
        return new Vector3d(
            -sinYaw * sinPitch,
            cosPitch,
            cosYaw * sinPitch
        );
    }
}
