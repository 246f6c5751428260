// Stand-in for Minecraft's net.minecraft.world.level.SignalGetter: a plain replacement written from this program's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** Redstone signal reads over a BlockGetter. */
public interface SignalGetter extends BlockGetter {
    Direction[] DIRECTIONS = Direction.values();

    /** The strong power the block at pos sends out towards direction's opposite side. */
    default int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    /** The strongest strong power reaching the block at pos from any side. */
    default int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction direction : DIRECTIONS) {
            best = Math.max(best, getDirectSignal(pos.relative(direction), direction));
            if (best >= 15) {
                break;
            }
        }
        return best;
    }

    /**
     * The power the block at pos emits in direction (seen from the neighbour on the opposite side).
     * A solid block that is no signal source passes on the strong power it receives.
     */
    default int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        if (!state.isSignalSource() && state.canOcclude() && !state.isAir()) {
            signal = Math.max(signal, getDirectSignalTo(pos));
        }
        return signal;
    }

    default boolean hasSignal(BlockPos pos, Direction direction) {
        return getSignal(pos, direction) > 0;
    }

    default boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : DIRECTIONS) {
            if (getSignal(pos.relative(direction), direction) > 0) {
                return true;
            }
        }
        return false;
    }

    default int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : DIRECTIONS) {
            best = Math.max(best, getSignal(pos.relative(direction), direction));
            if (best >= 15) {
                break;
            }
        }
        return best;
    }
}
