// Stand-in for Create's com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer: a plain replacement written from this program's callers.
package com.simibubi.create.content.kinetics.base;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/** Draws turning shafts; nothing is drawn here. */
public class KineticBlockEntityRenderer<T extends KineticBlockEntity> extends SafeBlockEntityRenderer<T> {

    public KineticBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(T blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int light,
            int overlay) {
    }

    /** Angle in degrees a shaft turning at the entity's speed shows at the given time (ticks). */
    public static float getAngleForBe(KineticBlockEntity blockEntity, float time) {
        return (time * blockEntity.getSpeed() * 3f / 10) % 360;
    }
}
