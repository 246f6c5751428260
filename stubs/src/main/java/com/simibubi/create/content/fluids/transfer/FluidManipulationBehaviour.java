// Stand-in for Create's com.simibubi.create.content.fluids.transfer.FluidManipulationBehaviour: a plain replacement written from this program's callers.
package com.simibubi.create.content.fluids.transfer;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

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

    /** A position found by the search and its distance (in steps) from the start. */
    public record BlockPosEntry(BlockPos pos, int distance) {
    }
}
