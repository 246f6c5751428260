// Stand-in for Create's com.simibubi.create.content.contraptions.bearing.BearingContraption: a plain replacement written from this program's callers.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ContraptionType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** The blocks turned by a bearing: everything attached to the block in front of it. */
public class BearingContraption extends Contraption {
    protected final boolean isWindmill;
    protected final Direction facing;

    public BearingContraption(boolean isWindmill, Direction facing) {
        this.isWindmill = isWindmill;
        this.facing = facing;
    }

    /** An empty one, to be read from NBT (a client's copy): its blocks and anchor, not its facing. */
    public BearingContraption() {
        this(false, null);
    }

    @Override
    public boolean assemble(Level world, BlockPos pos) throws AssemblyException {
        return searchMovedStructure(world, pos.relative(facing), pos);
    }

    @Override
    public ContraptionType getType() {
        return ContraptionType.BEARING;
    }

    public Direction getFacing() {
        return facing;
    }

    public boolean isWindmill() {
        return isWindmill;
    }
}
