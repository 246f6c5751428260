package com.brabefen.synaxis.content.blocks.flap;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.brabefen.synaxis.registry.SynaxisPartialModels;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * Draws the flap's controller top and, when a material is set, a plate of that material, both
 * turned by the animated angle about the facing and tilted about the left direction, and shifted
 * along the block's vertical axis by its vertical offset.
 */
public class CompactFlapRenderer extends SafeBlockEntityRenderer<CompactFlapBlockEntity> {
    /**
     * Flaps wider than this use the wider controller top.
     */
    private static final double WIDER_TOP_FROM = 0.5;
    /**
     * Thickness of the material plate across the flap, in blocks.
     */
    private static final float PLATE_THICKNESS = 0.125f;

    public CompactFlapRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(
            CompactFlapBlockEntity blockEntity,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            int overlay
    ) {
        BlockState state = blockEntity.getBlockState();
        Direction facing = blockEntity.getDirection();
        Direction left = blockEntity.leftDirection();
        Direction vertical = blockEntity.clientRenderVertical();
        // The lerps hold degrees, as the block entity wraps its angles with wrapDegrees.
        float angle = blockEntity.getClientAnimatedAngle().getValue(partialTicks);
        float tilt = blockEntity.getClientAnimatedTilt().getValue(partialTicks);
        Vector3f shift = vertical.step().mul((float) blockEntity.clientRenderOffset());

        SuperByteBuffer top = CachedBuffers.partialFacing(blockEntity.flapWidth() > WIDER_TOP_FROM
                ? SynaxisPartialModels.WING_CONTROLLER_TOP_WIDER
                : SynaxisPartialModels.WING_CONTROLLER_TOP, state);
        pose(top, shift, angle, facing, tilt, left)
                .light(light)
                .overlay(overlay)
                .renderInto(poseStack, buffer.getBuffer(RenderType.solid()));

        if (!blockEntity.hasRenderMaterial()) {
            return;
        }
        // The material block is squeezed to a plate: flapWidth along the left direction and
        // PLATE_THICKNESS along the vertical axis, full length along the facing.
        // Axis ordinals X, Y, Z are the vector's component indices.
        Vector3f scale = new Vector3f(1.0f);
        scale.setComponent(left.getAxis().ordinal(), (float) blockEntity.flapWidth());
        scale.setComponent(vertical.getAxis().ordinal(), PLATE_THICKNESS);
        pose(CachedBuffers.block(blockEntity.renderMaterial()), shift, angle, facing, tilt, left)
                .center()
                .scale(scale.x, scale.y, scale.z)
                .uncenter()
                .light(light)
                .overlay(overlay)
                .renderInto(poseStack, buffer.getBuffer(RenderType.cutout()));
    }

    private static SuperByteBuffer pose(
            SuperByteBuffer model,
            Vector3f shift,
            float angle,
            Direction facing,
            float tilt,
            Direction left
    ) {
        return model.translate(shift)
                .rotateCenteredDegrees(angle, facing)
                .rotateCenteredDegrees(tilt, left);
    }

    @Override
    public int getViewDistance() {
        // Drawn out to 1024 blocks like the other moving parts.
        return 1024;
    }
}
