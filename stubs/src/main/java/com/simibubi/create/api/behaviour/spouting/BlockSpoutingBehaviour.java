// Stand-in for Create's com.simibubi.create.api.behaviour.spouting.BlockSpoutingBehaviour: a plain replacement written from this program's callers.
package com.simibubi.create.api.behaviour.spouting;

import com.simibubi.create.content.fluids.spout.SpoutBlockEntity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

/** What a spout does to the block below it. */
public interface BlockSpoutingBehaviour {
    Map<ResourceLocation, BlockSpoutingBehaviour> REGISTERED = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Fluid amount used (0 when nothing happens); with simulate, nothing is changed. */
    int fillBlock(Level level, BlockPos pos, SpoutBlockEntity spout, FluidStack availableFluid, boolean simulate);

    static void register(ResourceLocation id, BlockSpoutingBehaviour behaviour) {
        REGISTERED.put(id, behaviour);
    }
}
