// Stand-in for Create's com.simibubi.create.content.contraptions.render.ContraptionEntityRenderer: a plain replacement written from this program's callers.
package com.simibubi.create.content.contraptions.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/** Draws a contraption entity; nothing is drawn here. */
public class ContraptionEntityRenderer<C extends AbstractContraptionEntity> extends EntityRenderer<C> {

    public ContraptionEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public void render(C entity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int overlay) {
    }

    public boolean shouldRender(C entity) {
        return entity.getContraption() != null;
    }
}
