package com.brabefen.synaxis.foundation.camera.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.brabefen.synaxis.content.blocks.camera.CameraBlockEntity;
import com.brabefen.synaxis.content.blocks.camera.CameraRayPose;
import com.brabefen.synaxis.content.blocks.camera.CameraRayPoseResolver;
import com.brabefen.synaxis.content.blocks.camera.CameraRotationPolicy;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Draws the debug ray of camera blocks: each client tick a camera says whether its ray shows
 * (RAY_ALWAYS, or RAY_ON_USE while the local player looks through it), and every frame the shown
 * rays are drawn as lines from the camera along its view, as long as its ray range.
 */
public final class ClientCameraDebugRenderer {
    private static final int RAY_COLOR = 0xFFFF4040;
    private static final Map<BlockPos, CameraBlockEntity> SHOWN = new HashMap<>();

    private ClientCameraDebugRenderer() {
    }

    public static void renderDebugRay(CameraBlockEntity camera) {
        if (shows(camera)) {
            SHOWN.put(camera.getBlockPos(), camera);
        } else {
            SHOWN.remove(camera.getBlockPos());
        }
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Cameras that were removed, are in another level or stopped showing their ray are dropped.
        SHOWN.values().removeIf(camera -> camera.isRemoved() || camera.getLevel() != minecraft.level || !shows(camera));
        if (SHOWN.isEmpty()) {
            return;
        }
        float partialTicks = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack poseStack = event.getPoseStack();
        Vec3 view = event.getCamera().getPosition();
        poseStack.pushPose();
        poseStack.translate(-view.x, -view.y, -view.z);
        RenderSystem.enableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        try {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);
            Matrix4f pose = poseStack.last().pose();
            for (CameraBlockEntity camera : SHOWN.values()) {
                CameraRayPose ray = rayPose(camera, partialTicks);
                buffer.addVertex(pose, (float) ray.start().x(), (float) ray.start().y(), (float) ray.start().z()).setColor(RAY_COLOR);
                buffer.addVertex(pose, (float) ray.end().x(), (float) ray.end().y(), (float) ray.end().z()).setColor(RAY_COLOR);
            }
            MeshData mesh = buffer.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        } finally {
            poseStack.popPose();
        }
    }

    private static boolean shows(CameraBlockEntity camera) {
        return switch (camera.debugRayMode()) {
            case NO_RAY -> false;
            case RAY_ALWAYS -> true;
            case RAY_ON_USE -> ClientCameraManager.isActiveCamera(camera.getBlockPos());
        };
    }

    /**
     * The synced view angles are relative to the camera's body, so they are turned by the body's
     * render transform whatever the rotation policy.
     */
    private static CameraRayPose rayPose(CameraBlockEntity camera, float partialTicks) {
        Vec3 center = camera.getBlockPos().getCenter();
        return CameraRayPoseResolver.resolve(
                new Vector3d(center.x, center.y, center.z),
                camera.viewYawForRender(),
                camera.viewPitchForRender(),
                CameraRotationPolicy.FOLLOW_BODY,
                camera.rayRange(),
                CameraRayPoseResolver.renderTransform(
                        SynaxisClientPhysics.readSelfRender(camera.getLevel(), camera.getBlockPos(), partialTicks)));
    }
}
