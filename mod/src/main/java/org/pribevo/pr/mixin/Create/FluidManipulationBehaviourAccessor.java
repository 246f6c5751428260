/*
 * Exposes FluidManipulationBehaviour's frontier list, which FluidDrainingBehaviourMixin clears to
 * end a search early.
 */
package org.pribevo.pr.mixin.Create;

import com.simibubi.create.content.fluids.transfer.FluidManipulationBehaviour;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = FluidManipulationBehaviour.class, remap = false)
public interface FluidManipulationBehaviourAccessor {

    @Accessor("frontier")
    List<FluidManipulationBehaviour.BlockPosEntry> getFrontier();

}
