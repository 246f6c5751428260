// Stand-in for Create's com.simibubi.create.content.contraptions.render.ContraptionVisual: a plain replacement written from this program's callers.
package com.simibubi.create.content.contraptions.render;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.engine_room.flywheel.api.visual.EntityVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

/** Visual of a contraption entity; it only remembers its entity. */
public class ContraptionVisual<E extends AbstractContraptionEntity> implements EntityVisual<E> {
    protected final E entity;

    public ContraptionVisual(VisualizationContext context, E entity, float partialTick) {
        this.entity = entity;
    }

    public E getEntity() {
        return entity;
    }
}
