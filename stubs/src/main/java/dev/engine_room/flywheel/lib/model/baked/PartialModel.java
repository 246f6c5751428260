// Stand-in for Flywheel: dev.engine_room.flywheel.lib.model.baked.PartialModel, a plain placeholder written from this program's callers.
package dev.engine_room.flywheel.lib.model.baked;

public class PartialModel {
}
