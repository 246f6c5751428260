/*
 * Draws the camera block's two moving partial models, a yaw piece and a lens, turned to match the
 * current view direction. renderSafe draws nothing when ClientCameraManager reports this block
 * position as the active camera. Otherwise it builds a forward vector from the render yaw and
 * pitch, which is block-local when the policy is not FOLLOW_BODY. It then splits that vector into
 * a horizontal and a vertical angle for the block's facing. The yaw piece turns only about the
 * facing axis; the lens also tilts about a second axis that is perpendicular to facing.
 */
package com.brabefen.synaxis.content.blocks.camera;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.brabefen.synaxis.foundation.camera.client.ClientCameraManager;
import com.brabefen.synaxis.foundation.physics.render.PhysicsPoseTransforms;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.synaxis.registry.SynaxisPartialModels;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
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
    protected void renderSafe(CameraBlockEntity blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlay) {
        if(ClientCameraManager.isActiveCamera(blockEntity.getBlockPos()))
            return;
        BlockState blockState = blockEntity.getBlockState();
        Direction facing = blockEntity.getDirection();
        Vector3dc viewForward = localViewForward(blockEntity, partialTicks);
        CameraAngles viewAngles = angles(facing, viewForward);

        VertexConsumer translucent = bufferSource.getBuffer(RenderType.translucent());
        SuperByteBuffer yawBuffer = CachedBuffers.partialFacing(SynaxisPartialModels.CAMERA_YAW, blockState);
        SuperByteBuffer lensBuffer = CachedBuffers.partialFacing(SynaxisPartialModels.CAMERA_LENS, blockState);

        // This picks the axis the lens tilts about for each facing. Every Direction is listed, so
        // the switch is exhaustive without a default.
        Direction rollAxis = switch (facing){
            case UP, SOUTH -> Direction.EAST;
            case DOWN, NORTH -> Direction.WEST;
            case WEST -> Direction.NORTH;
            case EAST -> Direction.SOUTH;
        };

        // angles() returns radians, and rotateCenteredDegrees needs degrees, hence the toDegrees
        // conversion.
        yawBuffer.rotateCenteredDegrees((float) Math.toDegrees(viewAngles.horizontal()), facing)
                .light(light)
                .overlay(overlay)
                .renderInto(poseStack, translucent);

        // The lens first turns about facing by the same horizontal angle as the yaw piece, so the
        // two stay aligned. Only then does it tilt about rollAxis by the vertical angle; reversing
        // the two rotations would tilt it about the wrong axis.
        lensBuffer.rotateCenteredDegrees((float) Math.toDegrees(viewAngles.horizontal()), facing)
                .rotateCenteredDegrees((float) Math.toDegrees(viewAngles.vertical()), rollAxis)
                .light(light)
                .overlay(overlay)
                .renderInto(poseStack, translucent);
    }

    @Override
    public int getViewDistance() {
        // This lets the block's moving parts be drawn from up to 1024 blocks away.
        return 1024;
    }

    /**
     * Builds a forward vector from the yaw and pitch that ClientCameraManager returns for this
     * position, which it is given together with the block entity's own render values. Unless the
     * policy is FOLLOW_BODY or the level is null, it then maps that vector from world space into
     * the block's physics-local frame. The result is unit length.
     */
    private static Vector3dc localViewForward(CameraBlockEntity blockEntity, float partialTicks) {
        double yaw   = ClientCameraManager.renderYaw(blockEntity.getBlockPos(), blockEntity.viewYawForRender());
        double pitch = ClientCameraManager.renderPitch(blockEntity.getBlockPos(), blockEntity.viewPitchForRender());
        Vector3d viewForward = PhysicsPoseTransforms.forwardFromYawPitch(
                yaw, pitch
        );
        // With FOLLOW_BODY the vector is returned without the world-to-local step below. The same
        // happens when the level is null, because readSelfRender needs a level.
        if (blockEntity.rotationPolicy() == CameraRotationPolicy.FOLLOW_BODY
                || blockEntity.getLevel() == null) {
            return viewForward.normalize();
        }
        // A partial tick outside [0, 1] is replaced by the game timer's current partial tick, so
        // the pose is always sampled with an in-range frame fraction.
        float frameTick = partialTicks < 0f || partialTicks > 1f
                ? Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false)
                : partialTicks;
        PhysicsRenderView pose = SynaxisClientPhysics.readSelfRender(blockEntity.getLevel(), blockEntity.getBlockPos(), frameTick);
        // When no pose is available, the vector stays in world space. Otherwise it is rewritten in
        // place as a local direction.
        if (pose.available()) pose.worldToLocalDirection(viewForward, viewForward);
        // A vector with squared length below 1e-12 can't be normalized meaningfully, so it falls
        // back to +Z.
        if (viewForward.lengthSquared() < 1.0e-12) {
            return viewForward.set(0.0, 0.0, 1.0);
        }
        return viewForward.normalize();
    }

    /**
     * The horizontal angle is atan2 of the two negated components in the plane perpendicular to
     * facing, and it is negated for DOWN, SOUTH and WEST. The vertical angle is asin of the
     * component along facing's axis, with the sign flipped per side. For example, UP with forward
     * (0, 0, -1) gives horizontal = atan2(0, 1) = 0 and vertical = asin(0) + π = π.
     */
    private static CameraAngles angles(Direction facing, Vector3dc localForward) {
        double horizontal = switch (facing) {
            case UP -> Math.atan2(
                    -localForward.x(),
                    -localForward.z()
            );

            case DOWN -> -Math.atan2(
                    -localForward.x(),
                    -localForward.z()
            );

            case NORTH -> Math.atan2(
                    -localForward.x(),
                    -localForward.y()
            );

            case SOUTH -> -Math.atan2(
                    -localForward.x(),
                    -localForward.y()
            );

            case EAST -> Math.atan2(
                    -localForward.z(),
                    -localForward.y()
            );

            case WEST -> -Math.atan2(
                    -localForward.z(),
                    -localForward.y()
            );
        };

        double vertical = switch (facing) {
            case NORTH -> Math.asin(localForward.z());
            case SOUTH -> Math.asin(-localForward.z());

            case EAST -> Math.asin(localForward.x());
            case WEST -> Math.asin(-localForward.x());

            // Only UP adds π, which gives the lens an extra half turn about its roll axis.
            case UP -> Math.asin(localForward.y()) + Math.PI;
            case DOWN -> Math.asin(-localForward.y());
        };

        return new CameraAngles(horizontal, vertical);
    }

    /**
     * Both angles are in radians: horizontal is applied about the facing axis, and vertical about
     * the roll axis.
     */
    private record CameraAngles(double horizontal, double vertical) {
    }
}
