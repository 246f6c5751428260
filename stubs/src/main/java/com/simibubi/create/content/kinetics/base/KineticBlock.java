// Stand-in for Create's com.simibubi.create.content.kinetics.base.KineticBlock: a plain replacement written from this program's callers.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A block that turns: which faces carry a shaft and about which axis it turns. */
public class KineticBlock extends Block {

    public KineticBlock(Properties properties) {
        super(properties);
    }

    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        return false;
    }

    public Direction.Axis getRotationAxis(BlockState state) {
        return Direction.Axis.Y;
    }
}
