// Stand-in for Create's com.simibubi.create.content.fluids.transfer.FluidDrainingBehaviour: a plain replacement written from this program's callers.
package com.simibubi.create.content.fluids.transfer;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;

/** Drains fluid blocks from the world; remembers which positions it has validated. */
public class FluidDrainingBehaviour extends FluidManipulationBehaviour {
    public static final BehaviourType<FluidDrainingBehaviour> TYPE = new BehaviourType<>("fluid_draining");

    private Set<BlockPos> validationSet = new HashSet<>();
    private final Set<BlockPos> visited = new HashSet<>();

    public FluidDrainingBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public void reset() {
        super.reset();
        validationSet.clear();
        visited.clear();
    }

    /** Re-checks the validated positions, at most 1000 a call: those that hold no fluid any more leave the set. */
    protected void checkValid(Level world) {
        Iterator<BlockPos> positions = validationSet.iterator();
        for (int checked = 0; checked < 1000 && positions.hasNext(); checked++) {
            if (world.getFluidState(positions.next()).isEmpty()) {
                positions.remove();
            }
        }
    }

    /** One more step of the search for the fluid's blocks; true while it has more to cover. */
    protected boolean continueSearch(Fluid fluid) {
        search(fluid, frontier, visited, (pos, distance) -> {
            frontier.add(new BlockPosEntry(pos, distance));
            validationSet.add(pos);
        });
        return !frontier.isEmpty() && visited.size() < maxBlocks();
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }
}
