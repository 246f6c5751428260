// Stand-in for Flywheel: dev.engine_room.flywheel.api.visualization.VisualizationManager, a plain placeholder written from this program's callers.
package dev.engine_room.flywheel.api.visualization;

public class VisualizationManager {
}
