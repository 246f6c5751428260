// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockOcclusionCache: a plain replacement written from this program's callers.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.caffeinemc.mods.sodium.client.services.PlatformBlockAccess;
import net.caffeinemc.mods.sodium.client.util.DirectionUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Decides whether a block face is drawn: it is hidden when the neighbour hides it or when the
 * neighbour's face covers it. Without shape arithmetic here, only a full-block neighbour face
 * counts as covering.
 */
public class BlockOcclusionCache {
    private final BlockPos.MutableBlockPos cachedPositionObject = new BlockPos.MutableBlockPos();

    public boolean shouldDrawSide(BlockState selfState, BlockGetter view, BlockPos selfPos, Direction facing) {
        BlockPos.MutableBlockPos otherPos = cachedPositionObject;
        otherPos.set(selfPos.getX() + facing.getStepX(), selfPos.getY() + facing.getStepY(), selfPos.getZ() + facing.getStepZ());
        BlockState otherState = view.getBlockState(otherPos);
        if (selfState.skipRendering(otherState, facing)
                || PlatformBlockAccess.getInstance().shouldSkipRender(view, selfState, otherState, selfPos, otherPos, facing)) {
            return false;
        }
        if (!otherState.canOcclude()) {
            return true;
        }
        VoxelShape selfShape = selfState.getFaceOcclusionShape(view, selfPos, facing);
        if (selfShape.isEmpty()) {
            return true;
        }
        VoxelShape otherShape = otherState.getFaceOcclusionShape(view, otherPos, DirectionUtil.getOpposite(facing));
        if (otherShape.isEmpty()) {
            return true;
        }
        return (selfShape != Shapes.block() || otherShape != Shapes.block()) && lookup(selfShape, otherShape);
    }

    /** Whether some of the self face shows past the other face. */
    protected boolean lookup(VoxelShape selfShape, VoxelShape otherShape) {
        return otherShape != Shapes.block();
    }
}
