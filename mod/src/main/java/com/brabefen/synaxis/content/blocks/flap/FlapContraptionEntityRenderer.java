package com.brabefen.synaxis.content.blocks.flap;

import com.simibubi.create.content.contraptions.render.ContraptionEntityRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * Create's contraption renderer; the wing's angle and tilt reach it through
 * FlapContraptionEntity.applyLocalTransforms.
 */
public class FlapContraptionEntityRenderer extends ContraptionEntityRenderer<FlapContraptionEntity> {

    public FlapContraptionEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
