// Stand-in for Catnip's net.createmod.catnip.render.CachedBuffers: a plain replacement written from this program's callers.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Hands out buffers for partial models. Each call gives a fresh buffer with its own transform. */
public final class CachedBuffers {
    private CachedBuffers() {
    }

    /** The whole block model of the given state. */
    public static SuperByteBuffer block(BlockState toRender) {
        return new SuperByteBuffer(null);
    }

    public static SuperByteBuffer partial(PartialModel model, BlockState referenceState) {
        return new SuperByteBuffer(model);
    }

    /** The partial turned to the state's FACING (north when the state has none). */
    public static SuperByteBuffer partialFacing(PartialModel model, BlockState referenceState) {
        Direction facing = referenceState != null && referenceState.hasProperty(BlockStateProperties.FACING)
                ? referenceState.getValue(BlockStateProperties.FACING)
                : Direction.NORTH;
        return partialFacing(model, referenceState, facing);
    }

    public static SuperByteBuffer partialFacing(PartialModel model, BlockState referenceState, Direction facing) {
        return new SuperByteBuffer(model).rotateToFace(facing);
    }
}
