/*
 * Renders the hydraulic linear actuator as two cached partial models drawn into the solid buffer.
 * The pillar is stretched along its length by the current extension distance, and the top piece is
 * moved forward along the facing direction by the same distance. Both the stretch and the move
 * come from one value read from the block entity each frame, so the two parts stay together.
 */
package com.brabefen.synaxis.content.blocks.slider;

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
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

// 按伸出距离拉伸液压杆，并将前端平移到杆的末端
public class HydraulicLinearActuatorRenderer extends SafeBlockEntityRenderer<HydraulicLinearActuatorBlockEntity> {

    /**
     * Upper bound on the drawn extension, so a bad or runaway distance from the block entity
     * cannot stretch the pillar without limit.
     */
    private static final float MAX_RENDER_DISTANCE = 32f;

    /**
     * The context is not used; the models come from the shared CachedBuffers cache.
     */
    public HydraulicLinearActuatorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(
            HydraulicLinearActuatorBlockEntity be,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            int overlay
    ) {
        // The interpolated distance is clamped to 0..32; a negative value draws the pillar at its
        // resting length instead of inverting it.
        float offset = Mth.clamp(be.animatedDistance(partialTick), 0f, MAX_RENDER_DISTANCE);
        Direction facing = be.getDirection();
        BlockState state = be.getBlockState();

        VertexConsumer builder = bufferSource.getBuffer(RenderType.solid());

        SuperByteBuffer rod = CachedBuffers.partial(SynaxisPartialModels.HYDRAULIC_LINEAR_ACTUATOR_PILLAR, state);
        // The pillar is turned to face away from the actuator's facing, then stretched on its z
        // axis by 1 + offset; at offset 2 it is drawn three times its base length.
        rod.center()
           .rotateToFace(facing.getOpposite())
           .uncenter()
           .scale(1.0f, 1.0f, 1.0f + offset)
           .light(light)
           .overlay(overlay)
           .renderInto(poseStack, builder);

        // The facing's unit step vector is scaled by the offset; facing east with offset 2 gives
        // (2, 0, 0), which is the tip of the stretched pillar.
        Vector3f offsetForward = new Vector3f(facing.getStepX(), facing.getStepY(), facing.getStepZ()).mul(offset);

        SuperByteBuffer emitter =
                CachedBuffers.partialFacing(SynaxisPartialModels.HYDRAULIC_LINEAR_ACTUATOR_TOP, state);

        // The top piece already faces the right way through partialFacing, so it only needs this
        // translation.
        emitter.translate(offsetForward)
               .light(light)
               .overlay(overlay)
               .renderInto(poseStack, builder);
    }

    @Override
    public int getViewDistance() {
        // This is a wide view distance so a long extension stays visible from far away.
        return 1024;
    }
}
