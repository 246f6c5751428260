// Stand-in for Flywheel's dev.engine_room.flywheel.api.visual.BlockEntityVisual: a plain replacement written from this program's callers.
package dev.engine_room.flywheel.api.visual;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityVisual<T extends BlockEntity> extends Visual {
}
