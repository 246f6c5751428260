/*
 * A bearing contraption created with the parent's boolean flag set to false for the given facing;
 * assembly is passed straight to the parent.
 */
package com.brabefen.synaxis.foundation.data;

import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.bearing.BearingContraption;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class WingContraption extends BearingContraption {

    public WingContraption(Direction facing) {
        super(false, facing);
    }

    @Override
    public boolean assemble(Level world, BlockPos pos) throws AssemblyException {
        return super.assemble(world, pos);
    }
}
