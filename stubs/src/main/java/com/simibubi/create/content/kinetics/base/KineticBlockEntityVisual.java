// Stand-in for Create's com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual: a plain replacement written from this program's callers.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

/** Visual of a kinetic block entity; it only remembers its block entity. */
public class KineticBlockEntityVisual<T extends KineticBlockEntity> implements BlockEntityVisual<T> {
    protected final T blockEntity;

    public KineticBlockEntityVisual(VisualizationContext context, T blockEntity, float partialTick) {
        this.blockEntity = blockEntity;
    }

    public T getBlockEntity() {
        return blockEntity;
    }
}
