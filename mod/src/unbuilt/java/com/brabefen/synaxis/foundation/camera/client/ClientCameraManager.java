/*
 * Keeps client-side state for viewing through a camera block. A server acknowledgement starts a
 * session. tick checks the session is still valid and streams view angles to the server.
 * captureMouseTurn redirects mouse movement into local yaw and pitch, and render code asks
 * renderPose for the view. All state lives in static fields, and a non-null activeCameraPos marks
 * a live session. enter saves the player's camera type and bobbing setting, and exit restores
 * them.
 */
package com.brabefen.synaxis.foundation.camera.client;

import com.brabefen.synaxis.content.blocks.camera.CameraBlockEntity;
import com.brabefen.synaxis.content.blocks.camera.CameraRayPoseResolver;
import com.brabefen.synaxis.foundation.network.CameraSessionAckPayload;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.physics.render.PhysicsPoseTransforms;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.synaxis.foundation.physics.render.ViewAngles;
import com.brabefen.synaxis.registry.SynaxisKeyMappings;

import java.util.Optional;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class ClientCameraManager {
    /**
     * 100 ms in nanoseconds; angles are re-sent at least this often even when unchanged.
     */
    private static final long HEARTBEAT_NANOS = 100_000_000L;
    /**
     * Angle changes at or below this are not counted as a change worth sending.
     */
    private static final double ANGLE_EPSILON = 0.001;

    private static @Nullable BlockPos activeCameraPos;
    /**
     * Kept after exit so the link key can reconnect to the same camera.
     */
    private static @Nullable BlockPos lastSuccessfulCameraPos;
    private static @Nullable CameraType previousCameraType;
    private static boolean previousBobView;
    /**
     * Incremented before each send, so packets carry increasing numbers.
     */
    private static long sequence;
    private static long lastSendAtNanos;
    private static float lastSentYaw;
    private static float lastSentPitch;
    /**
     * These angles own the view during a session; the player's rotation is overwritten from them.
     */
    private static float localYaw;
    private static float localPitch;

    private ClientCameraManager() {}

    /**
     * A rejected acknowledgement only shows its message, and only when it is not blank. An
     * accepted one enters, even if that camera is already active.
     */
    public static void handleSessionAck(CameraSessionAckPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!payload.accepted()) {
            LocalPlayer player = minecraft.player;
            if (player != null && !payload.message().isBlank()) {
                player.displayClientMessage(Component.literal(payload.message()), true);
            }
            return;
        }
        enter(payload.pos());
    }

    /**
     * The key binding is handled before the session check so it works with no active camera.
     */
    public static void tick() {
        handleLinkLastCameraKey();
        if (activeCameraPos == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Each of these three checks ends the session and notifies the server.
        if (player == null || minecraft.level == null || minecraft.getConnection() == null) {
            exit(true);
            return;
        }
        if (!(minecraft.level.getBlockEntity(activeCameraPos) instanceof CameraBlockEntity)) {
            exit(true);
            return;
        }
        if (minecraft.options.keyJump.isDown()) {
            exit(true);
            return;
        }

        // Pinning the player's rotation each tick stops other code from moving the view away from
        // the local angles.
        player.setYRot(localYaw);
        player.setXRot(localPitch);

        long now = System.nanoTime();
        boolean changed = Math.abs(localYaw - lastSentYaw) > ANGLE_EPSILON
                || Math.abs(localPitch - lastSentPitch) > ANGLE_EPSILON;
        // Sends when the angles moved or the heartbeat interval has passed. The sequence number is
        // bumped before sending.
        if (changed || now - lastSendAtNanos >= HEARTBEAT_NANOS) {
            SynaxisPackets.sendCameraViewInput(activeCameraPos, ++sequence, localYaw, localPitch, true);
            lastSentYaw = localYaw;
            lastSentPitch = localPitch;
            lastSendAtNanos = now;
        }
    }

    /**
     * Returns true when the mouse delta was used for the camera. It returns false, letting normal
     * turning run, when no session exists or a screen is open.
     */
    public static boolean captureMouseTurn(double accumulatedDX, double accumulatedDY, double movementTime) {
        if (activeCameraPos == null) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.screen != null) {
            return false;
        }

        CalculatePlayerTurnEvent event = ClientHooks.getTurnPlayerValues(
                minecraft.options.sensitivity().get(), minecraft.options.smoothCamera);
        // Scaling follows the sensitivity curve: sensitivity 0.5 gives base 0.5, cubed 0.125,
        // times 8 unless scoping in first person, so scale 1.0 and dx 10 becomes 10.
        double base = event.getMouseSensitivity() * 0.6F + 0.2F;
        double fineScale = base * base * base;
        double scale = minecraft.options.getCameraType().isFirstPerson() && player.isScoping() ? fineScale : fineScale * 8.0;
        double mouseX = accumulatedDX * scale;
        double mouseY = accumulatedDY * scale;
        int invert = minecraft.options.invertYMouse().get() ? -1 : 1;

        // The local angles are loaded into the player so turn() applies its own rules. The results
        // are then read back, with pitch clamped to ±90.
        player.setYRot(localYaw);
        player.setXRot(localPitch);
        player.turn(mouseX, mouseY * invert);
        localYaw = player.getYRot();
        localPitch = Mth.clamp(player.getXRot(), -90.0F, 90.0F);
        return true;
    }

    /**
     * Empty when there is no session, world or available physics body. The position is the block
     * centre moved by the body's render transform. Forward and up come from the local angles and
     * the camera's rotation policy, and are then turned into yaw, pitch and roll.
     */
    public static Optional<CameraRenderPose> renderPose(float partialTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        if (activeCameraPos == null || minecraft.level == null || minecraft.player == null) {
            return Optional.empty();
        }
        if (!(minecraft.level.getBlockEntity(activeCameraPos) instanceof CameraBlockEntity camera)) {
            // Ends the session without a packet to the server when the camera block is gone.
            exit(false);
            return Optional.empty();
        }
        PhysicsRenderView body = SynaxisClientPhysics.readSelfRender(minecraft.level, activeCameraPos, partialTicks);
        if (!body.available()) {
            return Optional.empty();
        }
        var transform = CameraRayPoseResolver.renderTransform(body);
        Vec3 position = toVec3(CameraRayPoseResolver.worldPosition(toVector3d(activeCameraPos.getCenter()), transform));
        Vector3d forward = CameraRayPoseResolver.worldForward(localYaw, localPitch, camera.rotationPolicy(), transform);
        Vector3d up = CameraRayPoseResolver.worldUp(localYaw, localPitch, camera.rotationPolicy(), transform);
        ViewAngles angles = PhysicsPoseTransforms.yawPitchFromForward(forward);
        float roll = (float) CameraRayPoseResolver.rollFromForwardAndUp(forward, up);
        return Optional.of(new CameraRenderPose(
                position,
                (float) angles.yaw(),
                (float) angles.pitch(),
                roll));
    }

    public static boolean isActiveCamera(BlockPos pos) {
        return activeCameraPos != null && activeCameraPos.equals(pos);
    }

    /**
     * Gives the local angle for the active camera and the caller's fallback for any other
     * position.
     */
    public static double renderYaw(BlockPos pos, double fallback) {
        return isActiveCamera(pos) ? localYaw : fallback;
    }

    public static double renderPitch(BlockPos pos, double fallback) {
        return isActiveCamera(pos) ? localPitch : fallback;
    }

    public static boolean active() {
        return activeCameraPos != null;
    }

    /**
     * Only sends a session request; the camera is entered later, when an accepted acknowledgement
     * arrives.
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
     * activeCameraPos is cleared first, so a repeated call returns early. The final packet sends
     * the last sent angles with false.
     */
    public static void exit(boolean notifyServer) {
        if (activeCameraPos == null) {
            return;
        }

        BlockPos previous = activeCameraPos;
        activeCameraPos = null;
        if (notifyServer) {
            SynaxisPackets.sendCameraViewInput(previous, ++sequence, lastSentYaw, lastSentPitch, false);
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (previousCameraType != null) {
            minecraft.options.setCameraType(previousCameraType);
        }
        minecraft.options.bobView().set(previousBobView);
        previousCameraType = null;
    }

    /**
     * When switching cameras, the old one is exited first, which restores the saved settings. That
     * way the pre-session settings are saved again, not first person. Re-entering the same camera
     * skips saving so the saved values are not overwritten.
     */
    private static void enter(BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }

        boolean alreadyActive = activeCameraPos != null;
        boolean sameCamera = alreadyActive && activeCameraPos.equals(pos);
        if (alreadyActive && !sameCamera) {
            exit(false);
        }
        if (!sameCamera) {
            previousCameraType = minecraft.options.getCameraType();
            previousBobView = minecraft.options.bobView().get();
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            minecraft.options.bobView().set(false);
        }

        activeCameraPos = pos.immutable();
        lastSuccessfulCameraPos = activeCameraPos;
        // Starts from the camera's stored view if the block entity is present, otherwise from the
        // player's current rotation.
        if (minecraft.level.getBlockEntity(activeCameraPos) instanceof CameraBlockEntity camera) {
            localYaw = (float) camera.viewYawForRender();
            localPitch = (float) camera.viewPitchForRender();
        } else {
            localYaw = minecraft.player.getYRot();
            localPitch = Mth.clamp(minecraft.player.getXRot(), -90.0F, 90.0F);
        }
        minecraft.player.setYRot(localYaw);
        minecraft.player.setXRot(localPitch);
        // Marking the starting angles as sent keeps tick from counting the start as a change.
        lastSentYaw = localYaw;
        lastSentPitch = localPitch;
        lastSendAtNanos = 0L;
    }

    private static void handleLinkLastCameraKey() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            return;
        }
        // Drains every queued click. While a screen is open the clicks stay queued.
        while (SynaxisKeyMappings.LINK_LAST_CAMERA.consumeClick()) {
            linkLastCamera();
        }
    }

    private static Vector3d toVector3d(Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }

    private static Vec3 toVec3(Vector3dc value) {
        return new Vec3(value.x(), value.y(), value.z());
    }
}
