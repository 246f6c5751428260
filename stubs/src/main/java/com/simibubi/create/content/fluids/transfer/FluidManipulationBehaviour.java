// Stand-in for Create's com.simibubi.create.content.fluids.transfer.FluidManipulationBehaviour: a plain replacement written from this program's callers.
package com.simibubi.create.content.fluids.transfer;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;

/** Base of behaviours that pump fluid blocks in or out of the world; keeps the search frontier. */
public abstract class FluidManipulationBehaviour extends BlockEntityBehaviour {
    /** Most fluid blocks one search may cover. */
    public static final int MAX_BLOCKS = 10000;

    protected List<BlockPosEntry> frontier = new ArrayList<>();

    public FluidManipulationBehaviour(SmartBlockEntity be) {
        super(be);
    }

    protected int maxBlocks() {
        return MAX_BLOCKS;
    }

    public void reset() {
        frontier.clear();
    }

    /**
     * Widens the search by one step: each frontier position hands its unvisited neighbours that hold the fluid to
     * add, one step further away, while fewer than maxBlocks() positions are visited.
     */
    protected void search(Fluid fluid, List<BlockPosEntry> frontier, Set<BlockPos> visited,
            BiConsumer<BlockPos, Integer> add) {
        Level world = getWorld();
        for (BlockPosEntry entry : List.copyOf(frontier)) {
            frontier.remove(entry);
            for (Direction side : Direction.values()) {
                BlockPos pos = entry.pos().relative(side);
                if (visited.size() < maxBlocks() && visited.add(pos) && world.getFluidState(pos).getType().isSame(fluid)) {
                    add.accept(pos, entry.distance() + 1);
                }
            }
        }
    }

    /** A position found by the search and its distance (in steps) from the start. */
    public record BlockPosEntry(BlockPos pos, int distance) {
    }
}
