// Stand-in for Flywheel's dev.engine_room.flywheel.impl.visualization.VisualizationEventHandler: a plain replacement written from this program's callers.
package dev.engine_room.flywheel.impl.visualization;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Visual bookkeeping for entities; with no visualization there is nothing to drop. */
public final class VisualizationEventHandler {
    private VisualizationEventHandler() {
    }

    public static void onEntityLeaveLevel(Level level, Entity entity) {
        if (!VisualizationManager.supportsVisualization(level)) {
            return;
        }
    }
}
