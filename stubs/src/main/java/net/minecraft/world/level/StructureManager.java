// Stand-in for Minecraft's net.minecraft.world.level.StructureManager: a plain replacement written from this program's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The structures of a level; this world has none. */
public class StructureManager {
    public boolean hasAnyStructureAt(BlockPos pos) {
        return false;
    }
}
