/*
 * Draws the anchor's axes partial model into the solid layer at the block's light level, using a
 * fixed south facing whatever the block state. The renderer keeps no state of its own.
 */
package com.brabefen.synaxis.content.blocks.constraintanchor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.brabefen.synaxis.registry.SynaxisPartialModels;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;

public class ConstraintAnchorRenderer extends SafeBlockEntityRenderer<ConstraintAnchorBlockEntity> {

    public ConstraintAnchorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(
            ConstraintAnchorBlockEntity be,
            float partialTicks,
            PoseStack ms,
            MultiBufferSource bufferSource,
            int light,
            int overlay
    ) {
        VertexConsumer solid = bufferSource.getBuffer(RenderType.solid());
        // Fixed south facing keeps the drawn axes in one orientation, matching the world-aligned
        // pose the block entity registers.
        SuperByteBuffer buffer = CachedBuffers.partialFacing(
                SynaxisPartialModels.CONSTRAINT_ANCHOR_AXES,
                be.getBlockState(),
                Direction.SOUTH
        );
        buffer.light(light).renderInto(ms, solid);
    }

    @Override
    public int getViewDistance() {
        // A large view distance keeps the axes visible far beyond the usual block entity render
        // range.
        return 1024;
    }
}
