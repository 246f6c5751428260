/*
 * Draws the rotating top part of any dynamic motor block entity. It takes the entity's render axis
 * and its interpolated angle for the current partial tick, then spins the cached top model about
 * that axis. The renderer keeps no state of its own, so everything it draws comes from the block
 * entity on each frame.
 */
package com.brabefen.synaxis.content.blocks.motor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.brabefen.synaxis.registry.SynaxisPartialModels;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class DynamicRevoluteMotorRenderer<T extends AbstractDynamicMotorBlockEntity> extends SafeBlockEntityRenderer<T> {

    public DynamicRevoluteMotorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(
            T blockEntity,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            int overlay
    ) {
        BlockState blockState = blockEntity.getBlockState();
        // The rotation axis comes from the entity's `renderAxis()`, not from the block state, so
        // it can differ from the placed facing.
        Direction facing = blockEntity.renderAxis();
        // The angle is interpolated by the entity using `partialTicks`. It is passed unchanged to
        // `rotateCentered`.
        float angle = blockEntity.animatedAngle(partialTicks);
        VertexConsumer solid = buffer.getBuffer(RenderType.solid());
        // `partialFacing` orients the cached model by the block state before the spin about the
        // centre is applied.
        CachedBuffers.partialFacing(SynaxisPartialModels.MOTOR_TOP, blockState)
                .rotateCentered(angle, facing)
                .light(light)
                .overlay(overlay)
                .renderInto(poseStack, solid);
    }

    @Override
    public int getViewDistance() {
        // Raises the view distance above the vanilla default of 64 blocks, so the motor top stays
        // drawn from far away.
        return 1024;
    }
}
