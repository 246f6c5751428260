// Stand-in for Create's com.simibubi.create.content.equipment.wrench.IWrenchable: a plain replacement written from this program's callers.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

/** A block that reacts to the wrench. By default the wrench does nothing to it. */
public interface IWrenchable {

    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        return InteractionResult.PASS;
    }

    default InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        return InteractionResult.PASS;
    }
}
