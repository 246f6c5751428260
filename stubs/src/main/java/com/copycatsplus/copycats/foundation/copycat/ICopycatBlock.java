// Stand-in for Copycats+' com.copycatsplus.copycats.foundation.copycat.ICopycatBlock: a plain replacement written from this program's callers.
package com.copycatsplus.copycats.foundation.copycat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** A copycat block: it takes the look of another block and, being partial, does not hide its neighbours. */
public interface ICopycatBlock {

    default boolean canOcclude(BlockGetter level, BlockState state, BlockPos pos) {
        return false;
    }
}
