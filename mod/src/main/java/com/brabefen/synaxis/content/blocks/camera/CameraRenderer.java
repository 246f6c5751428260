/*
 * Draws a camera's yaw base and lens partial models, turned to show where the camera looks.
 * Nothing is drawn while this camera is the active one in first person. The look direction comes
 * from ClientCameraManager, which is given the block entity's render yaw and pitch. It is turned
 * into a unit forward vector, and then into a horizontal angle about the facing axis and a tilt
 * about a perpendicular axis chosen per facing.
 */
package com.brabefen.synaxis.content.blocks.camera;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.brabefen.synaxis.foundation.camera.client.ClientCameraManager;
import com.brabefen.synaxis.foundation.physics.render.PhysicsPoseTransforms;
import com.brabefen.synaxis.registry.SynaxisPartialModels;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class CameraRenderer extends SafeBlockEntityRenderer<CameraBlockEntity> {

    public CameraRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(
            CameraBlockEntity blockEntity,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            int overlay
    ) {
        // Only the active camera's first-person view hides the model. In third person it is still
        // drawn.
        if (ClientCameraManager.isActiveCamera(blockEntity.getBlockPos()) && !blockEntity.thirdPerson()) {
            return;
        }
        BlockState state = blockEntity.getBlockState();
        Direction facing = blockEntity.getDirection();
        Vector3dc localView = localViewForward(blockEntity, partialTicks);
        CameraAngles angles = angles(facing, localView);

        // The tilt axis is a horizontal direction perpendicular to the facing axis. WEST and EAST
        // use the Z axis, while the other four facings use the X axis.
        Direction vertical = switch (facing) {
            case WEST -> Direction.NORTH;
            case EAST -> Direction.SOUTH;
            case SOUTH, UP -> Direction.EAST;
            case NORTH, DOWN -> Direction.WEST;
        };

        VertexConsumer translucent = bufferSource.getBuffer(RenderType.translucent());
        // partialFacing orients each cached model by the block state before the extra rotations
        // below are applied.
        SuperByteBuffer yawBuffer = CachedBuffers.partialFacing(SynaxisPartialModels.CAMERA_YAW, state);
        SuperByteBuffer lensBuffer = CachedBuffers.partialFacing(SynaxisPartialModels.CAMERA_LENS, state);

        // The base turns only about the facing axis. The lens first gets the same turn and then
        // the tilt, so it stays aligned with the base.
        yawBuffer.rotateCenteredDegrees((float) Math.toDegrees(angles.horizontal()), facing)
                .light(light)
                .overlay(overlay)
                .renderInto(poseStack, translucent);
        lensBuffer.rotateCenteredDegrees((float) Math.toDegrees(angles.horizontal()), facing)
                .rotateCenteredDegrees((float) Math.toDegrees(angles.vertical()), vertical)
                .light(light)
                .overlay(overlay)
                .renderInto(poseStack, translucent);
    }

    private static Vector3dc localViewForward(CameraBlockEntity blockEntity, float partialTicks) {
        double yaw = ClientCameraManager.renderYaw(blockEntity.getBlockPos(), blockEntity.viewYawForRender());
        double pitch = ClientCameraManager.renderPitch(blockEntity.getBlockPos(), blockEntity.viewPitchForRender());
        Vector3d forward = PhysicsPoseTransforms.forwardFromYawPitch(yaw, pitch);
        // A near-zero forward vector falls back to +Z, so the asin inputs in angles stay inside
        // [-1, 1].
        if (forward.lengthSquared() < 1.0e-12) {
            return forward.set(0.0d, 0.0d, 1.0d);
        }
        return forward.normalize();
    }

    /**
     * Each facing reads the view vector in its own axes. For NORTH, a view of (1,0,0) gives a
     * horizontal angle of atan2(-1, -0) = -π/2, which is -90°, and a vertical angle of asin(0) =
     * 0.
     */
    private static CameraAngles angles(Direction face, Vector3dc view) {
        double horizontal = switch (face) {
            case NORTH -> Math.atan2(-view.x(), -view.y());
            case SOUTH -> -Math.atan2(-view.x(), -view.y());
            case WEST -> -Math.atan2(-view.z(), -view.y());
            case EAST -> Math.atan2(-view.z(), -view.y());
            case DOWN -> -Math.atan2(-view.x(), -view.z());
            case UP -> Math.atan2(-view.x(), -view.z());
        };
        double vertical = switch (face) {
            case NORTH -> Math.asin(view.z());
            case SOUTH -> Math.asin(-view.z());
            case WEST -> Math.asin(-view.x());
            case EAST -> Math.asin(view.x());
            case DOWN -> Math.asin(-view.y());
            // UP adds π to its tilt, so a level view with y = 0 gives 180° rather than 0.
            case UP -> Math.asin(view.y()) + Math.PI;
        };
        return new CameraAngles(horizontal, vertical);
    }

    @Override
    public int getViewDistance() {
        // Keeps the camera model drawn out to 1024 blocks from the viewer.
        return 1024;
    }

    private record CameraAngles(double horizontal, double vertical) {
    }
}
