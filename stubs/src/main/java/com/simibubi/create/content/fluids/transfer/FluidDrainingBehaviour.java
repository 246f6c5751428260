// Stand-in for Create's com.simibubi.create.content.fluids.transfer.FluidDrainingBehaviour: a plain replacement written from this program's callers.
package com.simibubi.create.content.fluids.transfer;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

/** Drains fluid blocks from the world; remembers which positions it has validated. */
public class FluidDrainingBehaviour extends FluidManipulationBehaviour {
    public static final BehaviourType<FluidDrainingBehaviour> TYPE = new BehaviourType<>("fluid_draining");

    private Set<BlockPos> validationSet = new HashSet<>();

    public FluidDrainingBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public void reset() {
        super.reset();
        validationSet.clear();
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }
}
