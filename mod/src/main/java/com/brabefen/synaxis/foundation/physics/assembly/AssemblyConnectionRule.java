/*
 * A pluggable test, carried in AssemblyGatherOptions, that decides from two blocks' positions and
 * states, plus a direction that may be null, whether they connect.
 */
package com.brabefen.synaxis.foundation.physics.assembly;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface AssemblyConnectionRule {
    boolean canConnect(BlockPos currentPos, BlockState currentState, BlockPos neighborPos, BlockState neighborState, @Nullable Direction direction);
}
