// Stand-in for Flywheel: dev.engine_room.flywheel.impl.visualization.VisualizationEventHandler, a plain placeholder written from this program's callers.
package dev.engine_room.flywheel.impl.visualization;

public class VisualizationEventHandler {
}
