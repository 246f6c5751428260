/*
 * Draws a propeller blade block entity. It chooses the full blade or the centre-only model from
 * `HAS_BLADES`, orients it by the block state, and spins it by the entity's interpolated angle.
 * The renderer holds no state. The spin axis here is the block's FACING property, not the entity's
 * `renderAxis()`.
 */
package com.brabefen.synaxis.content.blocks.propeller;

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
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

public class PropellerBladeRenderer extends SafeBlockEntityRenderer<PropellerBladeBlockEntity> {

    public PropellerBladeRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(
            PropellerBladeBlockEntity blockEntity,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            int overlay
    ) {
        float angle = blockEntity.animatedAngle(partialTicks);
        BlockState renderState = blockEntity.getBlockState();
        // `DirectionalBlock.FACING` is the same property the block registers as
        // `BlockStateProperties.FACING`.
        Direction facing = renderState.getValue(DirectionalBlock.FACING);
        boolean hasBlades = renderState.getValue(PropellerBladeBlock.HAS_BLADES);
        VertexConsumer solid = buffer.getBuffer(RenderType.solid());
        // When the blades are switched off by the wrench, only the centre part is drawn, and it
        // still spins.
        SuperByteBuffer bladeBuffer = CachedBuffers.partialFacing(hasBlades
                ? SynaxisPartialModels.PROPELLER_BLADE
                : SynaxisPartialModels.PROPELLER_BLADE_CENTER, renderState);

        // The angle is applied in degrees about the facing axis through the block centre, after
        // `partialFacing` has oriented the model.
        bladeBuffer
                .rotateCenteredDegrees(angle, facing)
                .light(light)
                .overlay(overlay)
                .renderInto(poseStack, solid);
    }

    @Override
    public int getViewDistance() {
        // The view distance is raised above the vanilla default of 64 blocks, so the blades keep
        // rendering from far off.
        return 1024;
    }
}
