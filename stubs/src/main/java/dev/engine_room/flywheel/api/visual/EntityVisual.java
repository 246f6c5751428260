// Stand-in for Flywheel's dev.engine_room.flywheel.api.visual.EntityVisual: a plain replacement written from this program's callers.
package dev.engine_room.flywheel.api.visual;

import net.minecraft.world.entity.Entity;

public interface EntityVisual<T extends Entity> extends Visual {
}
