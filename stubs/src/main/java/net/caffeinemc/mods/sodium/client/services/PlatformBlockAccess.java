// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.services.PlatformBlockAccess: a plain replacement written from this program's callers.
package net.caffeinemc.mods.sodium.client.services;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Loader-specific block queries. The plain instance adds no rule of its own: it never asks to skip
 * a face. Another instance can be installed.
 */
public class PlatformBlockAccess {
    private static PlatformBlockAccess instance = new PlatformBlockAccess();

    public static PlatformBlockAccess getInstance() {
        return instance;
    }

    public static void setInstance(PlatformBlockAccess access) {
        instance = access == null ? new PlatformBlockAccess() : access;
    }

    /** Whether the loader says the face between the two blocks is hidden. */
    public boolean shouldSkipRender(BlockGetter level, BlockState selfState, BlockState otherState, BlockPos selfPos, BlockPos otherPos, Direction facing) {
        return false;
    }
}
