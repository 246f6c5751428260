/*
 * Runs the client side of viewing through a camera block, using static state that all methods
 * share. A server acknowledgement calls enter. enter saves the player's camera type and
 * view-bobbing setting, sets the type the camera asks for, turns bobbing off and seeds the view
 * angles from the camera entity's look. Each tick checks that the session is still valid and sends
 * view input when it changed or at least every 100 ms. Render hooks read renderPose and
 * pickViewVector, and captureRenderedLook feeds the forward vector that was actually drawn back
 * into the angles being sent. exit restores the saved settings and can send one final input.
 */
package com.brabefen.synaxis.foundation.camera.client;

import com.brabefen.synaxis.content.blocks.camera.CameraBlockEntity;
import com.brabefen.synaxis.content.blocks.camera.CameraRayPoseResolver;
import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.network.CameraSessionAckPayload;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.synaxis.registry.SynaxisKeyMappings;

import java.util.Optional;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class ClientCameraManager {
    /**
     * 100 ms in nanoseconds. Input is resent at least this often even when it has not changed.
     */
    private static final long HEARTBEAT_NANOS = 100_000_000L;
    /**
     * Yaw or pitch changes of 0.001 degrees or less do not count as a change. Such changes reach
     * the server only with the next heartbeat.
     */
    private static final double LOOK_EPSILON = 1.0e-3;

    /**
     * Non-null exactly while a session is active. Almost every public method checks it first.
     */
    @Nullable
    private static BlockPos activeCameraPos;
    /**
     * Kept after exit, so the link-last-camera key can request that camera again.
     */
    @Nullable
    private static BlockPos lastSuccessfulCameraPos;
    /**
     * Saved when entering a new camera and restored then cleared by exit. Null means there is
     * nothing to restore.
     */
    @Nullable
    private static CameraType previousCameraType;
    private static boolean previousBobView;
    /**
     * Pre-incremented for each packet, so the first packet carries 1. It is never reset between
     * sessions.
     */
    private static long sequence;
    private static long lastSendAtNanos;

    /**
     * Set by captureRenderedLook. While it is false, tick and exit take the angles from the camera
     * entity's nominal look instead. Cleared by exit and when entering a different camera.
     */
    private static boolean hasRenderedViewSample;
    /**
     * Normalized forward vector from the last rendered sample. pickViewVector returns it once a
     * sample exists.
     */
    private static Vec3 latestRenderedPickViewVector = Vec3.directionFromRotation(0.0f, 0.0f);
    /**
     * Current view input that tick and exit send to the server.
     */
    private static ViewRotationMode viewMode = ViewRotationMode.FOLLOW_BODY;
    private static double viewYaw;
    private static double viewPitch;

    /**
     * The values sent most recently, used with LOOK_EPSILON to detect a change.
     */
    private static ViewRotationMode lastSentMode = ViewRotationMode.FOLLOW_BODY;
    private static double lastSentYaw;
    private static double lastSentPitch;

    private ClientCameraManager() {}

    public static void handleSessionAck(CameraSessionAckPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // A rejection leaves the session state alone and shows any non-blank server message on the
        // action bar.
        if (!payload.accepted()) {
            LocalPlayer player = minecraft.player;
            if (player != null && !payload.message().isBlank()) {
                player.displayClientMessage(Component.literal(payload.message()), true);
            }
            return;
        }

        enter(payload.pos());
    }

    public static void tick() {
        // Runs before the session check, so the key still works when no camera is active.
        handleLinkLastCameraKey();
        if (activeCameraPos == null)
            return;

        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null || minecraft.getConnection() == null) {
            exit(true);
            return;
        }

        if (!(minecraft.level.getBlockEntity(activeCameraPos) instanceof CameraBlockEntity cameraBE)) {
            exit(true);
            return;
        }
        // Reapplied every tick, so the camera type stays in line with the block entity's
        // third-person flag even if the option is changed elsewhere.
        syncCameraType(cameraBE);

        // Holding jump ends the session and tells the server.
        if (minecraft.options.keyJump.isDown()) {
            exit(true);
            return;
        }

        float partialTicks = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        // Once a rendered sample exists, captureRenderedLook owns the angles. Overwriting them
        // here would discard what was actually drawn.
        if (!hasRenderedViewSample) {
            syncInputFromNominal(minecraft, cameraBE, partialTicks);
        }

        long now = System.nanoTime();
        boolean changed = viewMode != lastSentMode
                || Math.abs(viewYaw - lastSentYaw) > LOOK_EPSILON
                || Math.abs(viewPitch - lastSentPitch) > LOOK_EPSILON;
        // For example, a yaw change of 0.0005 degrees does not count as a change, so it is sent
        // only after 100 ms have passed since the last send.
        if (changed || now - lastSendAtNanos >= HEARTBEAT_NANOS) {
            // true marks the session as continuing. exit sends the same packet with false.
            SynaxisPackets.sendCameraViewInput(activeCameraPos, ++sequence, viewInput(), true);
            lastSentMode = viewMode;
            lastSentYaw = viewYaw;
            lastSentPitch = viewPitch;
            lastSendAtNanos = now;
        }
    }

    /**
     * Positions the view at the camera block's center, moved by the body's render transform, and
     * uses the camera entity's nominal angles rather than any captured ones. The pose is always
     * detached and never reversed. If the block at the position is no longer a camera, the session
     * ends locally without a packet.
     */
    public static Optional<CameraRenderPose> renderPose(float partialTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        if (activeCameraPos == null || minecraft.level == null || minecraft.player == null)
            return Optional.empty();

        if (minecraft.level.getBlockEntity(activeCameraPos) instanceof CameraBlockEntity cameraBE) {
            PhysicsRenderView body = SynaxisClientPhysics.readSelfRender(minecraft.level, activeCameraPos, partialTicks);
            ViewRotationMode mode = cameraViewMode(cameraBE);
            ViewPoseResolver.CapturedViewInput nominal = ClientViewSamples.nominal(
                    minecraft.getCameraEntity(), partialTicks, mode);
            CameraRayPoseResolver.CameraPoseTransform transform = CameraRayPoseResolver.renderTransform(body);
            Vec3 position = toVec3(CameraRayPoseResolver.worldPosition(
                    toVector3d(activeCameraPos.getCenter()), transform));
            return Optional.of(CameraRenderPose.fromView(
                    position,
                    nominal.mode(),
                    nominal.yaw(),
                    nominal.pitch(),
                    body,
                    true,
                    cameraBE.thirdPerson(),
                    false,
                    CameraRenderPose.thirdPersonDistanceFromModelBounds(body.modelAABBic()),
                    cameraBE.thirdPersonBackwardScale(),
                    cameraBE.thirdPersonVerticalScale()
            ));
        }

        exit(false);
        return Optional.empty();
    }

    /**
     * Converts the world-space forward vector that was actually rendered back into mode-relative
     * yaw and pitch through the body transform. Later packets then carry the view the player saw.
     */
    public static void captureRenderedLook(float partialTicks, Vector3dc renderedForward) {
        Minecraft minecraft = Minecraft.getInstance();
        if (activeCameraPos == null || minecraft.level == null)
            return;

        if (minecraft.level.getBlockEntity(activeCameraPos) instanceof CameraBlockEntity cameraBE) {
            PhysicsRenderView body = readRenderView(minecraft, activeCameraPos, partialTicks);
            ViewPoseResolver.CapturedViewInput input = ClientViewSamples.fromRenderedLook(
                    renderedForward, cameraViewMode(cameraBE), body);
            viewMode = input.mode();
            viewYaw = input.yaw();
            viewPitch = input.pitch();
            // A null or near-zero forward vector is stored as +Z.
            latestRenderedPickViewVector = toVec3(normalizeOrForward(renderedForward));
            hasRenderedViewSample = true;
        }
    }

    public static boolean isActiveCamera(BlockPos pos) {
        return activeCameraPos != null && activeCameraPos.equals(pos);
    }

    public static double renderYaw(BlockPos pos, double fallback) {
        return fallback;
    }

    public static double renderPitch(BlockPos pos, double fallback) {
        return fallback;
    }

    public static boolean active() {
        return activeCameraPos != null;
    }

    public static Optional<ViewRotationMode> activeViewMode() {
        return activeCameraPos == null ? Optional.empty() : Optional.of(viewMode);
    }

    /**
     * Prefers the last rendered forward vector. Without one, it resolves the nominal angles
     * through the body's render transform into an absolute forward vector.
     */
    public static Optional<Vec3> pickViewVector(float partialTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        if (activeCameraPos == null || minecraft.level == null || minecraft.player == null)
            return Optional.empty();

        if (minecraft.level.getBlockEntity(activeCameraPos) instanceof CameraBlockEntity cameraBE) {
            if (hasRenderedViewSample) {
                return Optional.of(latestRenderedPickViewVector);
            }
            PhysicsRenderView body = readRenderView(minecraft, activeCameraPos, partialTicks);
            ViewPoseResolver.CapturedViewInput input = ClientViewSamples.nominal(
                    minecraft.getCameraEntity(), partialTicks, cameraViewMode(cameraBE));
            ViewPoseResolver.ResolvedViewPose resolved = ViewPoseResolver.resolve(
                    input.mode(), input.yaw(), input.pitch(), ViewPoseResolver.renderTransform(body));
            return Optional.of(toVec3(resolved.absForward()));
        }
        return Optional.empty();
    }

    /**
     * Only sends a request. The session starts when handleSessionAck receives an accepted reply.
     */
    public static void linkLastCamera() {
        Minecraft minecraft = Minecraft.getInstance();
        if (lastSuccessfulCameraPos == null) {
            LocalPlayer player = minecraft.player;
            if (player != null) {
                player.displayClientMessage(Component.translatable("message.synaxis.camera.no_previous"), true);
            }
            return;
        }

        if (minecraft.player == null || minecraft.level == null || minecraft.getConnection() == null) {
            return;
        }

        SynaxisPackets.requestCameraSession(lastSuccessfulCameraPos);
    }

    /**
     * When notifyServer is set and the client is connected, sends a final input flagged false. If
     * the block entity is gone, camera is null and the nominal angles are taken in ABSOLUTE mode.
     * lastSuccessfulCameraPos is kept so the camera can be linked again.
     */
    public static void exit(boolean notifyServer) {
        if (activeCameraPos == null)
            return;

        BlockPos previous = activeCameraPos;
        Minecraft minecraft = Minecraft.getInstance();
        if (notifyServer && hasConnection()) {
            CameraBlockEntity camera = activeCameraBlockEntity(previous);
            float partialTicks = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
            if (!hasRenderedViewSample) {
                syncInputFromNominal(minecraft, camera, partialTicks);
            }
            SynaxisPackets.sendCameraViewInput(previous, ++sequence, viewInput(), false);
        }

        activeCameraPos = null;
        hasRenderedViewSample = false;
        latestRenderedPickViewVector = Vec3.directionFromRotation(0.0f, 0.0f);
        if (previousCameraType != null) {
            minecraft.options.setCameraType(previousCameraType);
        }
        // Restored unconditionally, because enter always saves it together with the camera type.
        minecraft.options.bobView().set(previousBobView);
        previousCameraType = null;
    }

    private static void enter(BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null)
            return;

        boolean alreadyActive = activeCameraPos != null;
        boolean sameCamera = alreadyActive && activeCameraPos.equals(pos);
        if (alreadyActive && !sameCamera) {
            // Exiting first restores the saved settings, so the values saved just below are the
            // player's own settings rather than those the old camera forced.
            exit(false);
        }

        // Re-entering the same camera keeps the saved settings and the rendered sample, but still
        // refreshes the angles and the send baseline below.
        if (!sameCamera) {
            hasRenderedViewSample = false;
            latestRenderedPickViewVector = Vec3.directionFromRotation(0.0f, 0.0f);
            previousCameraType = minecraft.options.getCameraType();
            previousBobView = minecraft.options.bobView().get();
            syncCameraType(activeCameraBlockEntity(pos));
            minecraft.options.bobView().set(false);
        }

        activeCameraPos = pos.immutable();
        lastSuccessfulCameraPos = activeCameraPos;

        CameraBlockEntity camera = activeCameraBlockEntity(activeCameraPos);
        float partialTicks = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        syncInputFromNominal(minecraft, camera, partialTicks);
        // The baseline equals the current angles, so the first send is driven by the heartbeat.
        // Zeroing lastSendAtNanos treats the last send as long past.
        lastSentMode = viewMode;
        lastSentYaw = viewYaw;
        lastSentPitch = viewPitch;
        lastSendAtNanos = 0L;
    }

    private static void handleLinkLastCameraKey() {
        Minecraft minecraft = Minecraft.getInstance();
        // Ignored while any screen is open. Otherwise every queued click is drained, and each one
        // triggers a request.
        if (minecraft.screen != null)
            return;

        while (SynaxisKeyMappings.LINK_LAST_CAMERA.consumeClick()) {
            linkLastCamera();
        }
    }

    private static boolean hasConnection() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.level != null && minecraft.getConnection() != null;
    }

    private static Vector3d toVector3d(Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }

    private static Vec3 toVec3(Vector3dc v) {
        return new Vec3(v.x(), v.y(), v.z());
    }

    /**
     * Works on a copy, so the caller's vector is never changed. A null input, or a squared length
     * below 1e-12, becomes +Z.
     */
    private static Vector3d normalizeOrForward(@Nullable Vector3dc forward) {
        Vector3d dir = forward == null ? new Vector3d(0.0, 0.0, 1.0) : new Vector3d(forward);
        if (dir.lengthSquared() < 1.0e-12) {
            return dir.set(0.0, 0.0, 1.0);
        }
        return dir.normalize();
    }

    private static void syncInputFromNominal(Minecraft minecraft,
                                             @Nullable CameraBlockEntity cameraBE,
                                             float partialTicks) {
        ViewPoseResolver.CapturedViewInput input = ClientViewSamples.nominal(
                minecraft.getCameraEntity(), partialTicks, cameraViewMode(cameraBE));
        viewMode = input.mode();
        viewYaw = input.yaw();
        viewPitch = input.pitch();
    }

    private static ViewPoseResolver.CapturedViewInput viewInput() {
        return new ViewPoseResolver.CapturedViewInput(viewMode, viewYaw, viewPitch);
    }

    @Nullable
    private static CameraBlockEntity activeCameraBlockEntity(BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null)
            return null;
        return minecraft.level.getBlockEntity(pos) instanceof CameraBlockEntity camera ? camera : null;
    }

    @Nullable
    private static PhysicsRenderView readRenderView(Minecraft minecraft, BlockPos pos, float partialTicks) {
        if (minecraft.level == null)
            return null;
        return SynaxisClientPhysics.readSelfRender(minecraft.level, pos, partialTicks);
    }

    private static ViewRotationMode cameraViewMode(@Nullable CameraBlockEntity cameraBE) {
        // A missing block entity gives ABSOLUTE, not FOLLOW_BODY.
        return cameraBE != null && cameraBE.rotationPolicy().followsBody()
                ? ViewRotationMode.FOLLOW_BODY
                : ViewRotationMode.ABSOLUTE;
    }

    private static void syncCameraType(@Nullable CameraBlockEntity cameraBE) {
        Minecraft minecraft = Minecraft.getInstance();
        // A null block entity gives first person. The option is written only when it differs from
        // the current type.
        CameraType desired = cameraBE != null && cameraBE.thirdPerson()
                ? CameraType.THIRD_PERSON_BACK
                : CameraType.FIRST_PERSON;
        if (minecraft.options.getCameraType() != desired) {
            minecraft.options.setCameraType(desired);
        }
    }
}
