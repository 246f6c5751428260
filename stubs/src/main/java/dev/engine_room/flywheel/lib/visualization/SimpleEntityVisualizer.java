// Stand-in for Flywheel's dev.engine_room.flywheel.lib.visualization.SimpleEntityVisualizer: a plain replacement written from this program's callers.
package dev.engine_room.flywheel.lib.visualization;

import dev.engine_room.flywheel.api.visual.EntityVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import net.minecraft.world.entity.Entity;

public final class SimpleEntityVisualizer {
    private SimpleEntityVisualizer() {
    }

    /** Makes the visual of one entity. */
    @FunctionalInterface
    public interface Factory<T extends Entity> {
        EntityVisual<? super T> create(VisualizationContext context, T entity, float partialTick);
    }
}
