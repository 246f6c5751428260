// Stand-in for Flywheel's dev.engine_room.flywheel.api.visualization.VisualizationContext: a plain replacement written from this program's callers.
package dev.engine_room.flywheel.api.visualization;

/** What a visual is created in. Nothing is drawn here, so it carries no state. */
public interface VisualizationContext {
}
