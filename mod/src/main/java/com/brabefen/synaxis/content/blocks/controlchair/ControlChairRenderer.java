/*
 * Draws the chair's handle partial model every frame, tilted by the roll and pitch the block
 * entity interpolates for the current partial tick, around a pivot placed relative to the chair's
 * facing.
 */
package com.brabefen.synaxis.content.blocks.controlchair;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.brabefen.synaxis.registry.SynaxisPartialModels;

import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class ControlChairRenderer extends SafeBlockEntityRenderer<ControlChairBlockEntity> {
    /**
     * Offsets of the handle pivot from the block centre, in blocks. They are applied after the
     * facing rotation, so they follow the chair's orientation.
     */
    private static final float HANDLE_FORWARD_OFFSET = 0.5f;
    private static final float HANDLE_DOWN_OFFSET = 0.375f;


    public ControlChairRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(
            ControlChairBlockEntity blockEntity,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            int overlay
    ) {
        BlockState state = blockEntity.getBlockState();
        Direction facing = blockEntity.getDirection();
        float rollAngle = blockEntity.animatedHandleRoll(partialTicks);
        float pitchAngle = blockEntity.animatedHandlePitch(partialTicks);
        VertexConsumer solid = bufferSource.getBuffer(RenderType.solid());

        SuperByteBuffer handle = CachedBuffers.partial(SynaxisPartialModels.CHAIR_HANDLE, state);

        poseStack.pushPose();
        // Rotations happen about the block centre. The pose moves there, turns to the chair's
        // front, shifts to the pivot, then rolls around Z before pitching around X. The final -0.5
        // shift undoes the centring, so the model, laid out in 0..1 block space, turns about the
        // pivot instead of its corner.
        poseStack.translate(0.5f, 0.5f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(AngleHelper.horizontalAngle(facing.getOpposite())));
        poseStack.translate(0.0f, -HANDLE_DOWN_OFFSET, HANDLE_FORWARD_OFFSET);
        poseStack.mulPose(Axis.ZP.rotationDegrees(rollAngle));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitchAngle));
        poseStack.translate(-0.5f, -0.5f, -0.5f);
        handle.light(light).overlay(overlay).renderInto(poseStack, solid);
        poseStack.popPose();
    }

    @Override
    public int getViewDistance() {
        // Lets the handle be drawn up to 1024 blocks away instead of the renderer's default range.
        return 1024;
    }
}
