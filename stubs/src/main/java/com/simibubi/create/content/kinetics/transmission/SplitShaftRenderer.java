// Stand-in for Create's com.simibubi.create.content.kinetics.transmission.SplitShaftRenderer: a plain replacement written from this program's callers.
package com.simibubi.create.content.kinetics.transmission;

import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/** Draws the two shaft halves; nothing is drawn here. */
public class SplitShaftRenderer extends KineticBlockEntityRenderer<SplitShaftBlockEntity> {

    public SplitShaftRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }
}
