// Stand-in for Create's com.simibubi.create.content.kinetics.transmission.SplitShaftVisual: a plain replacement written from this program's callers.
package com.simibubi.create.content.kinetics.transmission;

import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;

public class SplitShaftVisual extends KineticBlockEntityVisual<SplitShaftBlockEntity> {

    public SplitShaftVisual(VisualizationContext context, SplitShaftBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);
    }
}
