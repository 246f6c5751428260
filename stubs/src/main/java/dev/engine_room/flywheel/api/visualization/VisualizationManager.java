// Stand-in for Flywheel's dev.engine_room.flywheel.api.visualization.VisualizationManager: a plain replacement written from this program's callers.
package dev.engine_room.flywheel.api.visualization;

import net.minecraft.world.level.LevelAccessor;

/** No level is visualized here: nothing is drawn. */
public final class VisualizationManager {
    private VisualizationManager() {
    }

    public static boolean supportsVisualization(LevelAccessor level) {
        return false;
    }
}
