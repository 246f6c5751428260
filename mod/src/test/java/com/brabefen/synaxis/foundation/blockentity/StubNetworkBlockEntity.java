package com.brabefen.synaxis.foundation.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Test-side block entity at BlockPos.ZERO in a level of its own: no network support, nothing to build, no block state,
 * never removed, usable by every player.
 */
public class StubNetworkBlockEntity implements NetworkBlockEntityAccess {
    private final Level level;

    public StubNetworkBlockEntity(boolean clientSide) {
        level = new Level(Level.OVERWORLD, clientSide);
    }

    @Override public NetworkBlockEntitySupport networkSupport() { return null; }
    @Override public void ensureNetworkInfrastructure() { }
    @Override public BlockPos getBlockPos() { return BlockPos.ZERO; }
    @Override public Level getLevel() { return level; }
    @Override public BlockState getBlockState() { return null; }
    @Override public boolean isRemoved() { return false; }
    @Override public void setChanged() { }
    @Override public boolean canPlayerUse(Player player) { return true; }
}
