/*
 * Replaces the side-culling test of BlockOcclusionCache so that copycat blocks decide for
 * themselves whether they hide a neighbour's face. The HEAD injection always sets a return value,
 * which cancels shouldDrawSide and uses c6C$shouldDrawSide instead. That method runs the
 * skip-render checks first. It then asks c6C$canCopycatOcclude whether the neighbouring block can
 * occlude at all, and only then compares face occlusion shapes through the shadowed lookup. The
 * shadowed cachedPositionObject is reused for the neighbour position.
 */
package org.pribevo.pr.mixin.Optimizations.Sodium;

import com.copycatsplus.copycats.foundation.copycat.ICopycatBlock;
import com.simibubi.create.AllBlocks;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockOcclusionCache;
import net.caffeinemc.mods.sodium.client.services.PlatformBlockAccess;
import net.caffeinemc.mods.sodium.client.util.DirectionUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BlockOcclusionCache.class, remap = false, priority = 99)
public abstract class CopyCatCullMixin {
    @Shadow
    @Final
    private BlockPos.MutableBlockPos cachedPositionObject;
    @Shadow

    protected abstract boolean lookup(VoxelShape selfShape, VoxelShape otherShape);

    @Inject(method = "shouldDrawSide", at = @At("HEAD"), cancellable = true)
    void pr$disableCopyCatCull(BlockState selfState, BlockGetter view, BlockPos selfPos, Direction facing, CallbackInfoReturnable<Boolean> cir) {
        cir.setReturnValue(c6C$shouldDrawSide( selfState, view, selfPos, facing));
    }
    @Unique
    public boolean c6C$shouldDrawSide(BlockState selfState, BlockGetter view, BlockPos selfPos, Direction facing) {

        // This reuses the cache's mutable position instead of allocating one, and it is
        // overwritten on every call. Example: selfPos (10, 64, 5) facing EAST gives (11, 64, 5).
        BlockPos.MutableBlockPos otherPos = this.cachedPositionObject;
        otherPos.set(selfPos.getX() + facing.getStepX(), selfPos.getY() + facing.getStepY(), selfPos.getZ() + facing.getStepZ());
        BlockState otherState = view.getBlockState(otherPos);

        // If either the state's own skipRendering or the platform hook says to skip, the face is
        // not drawn.
        if (!selfState.skipRendering(otherState, facing) && !PlatformBlockAccess.getInstance()
                .shouldSkipRender(view, selfState, otherState, selfPos, otherPos, facing)) {

            // A neighbour that cannot occlude, including a bare copycat base, never hides this
            // face.
            if (!c6C$canCopycatOcclude(otherState, view, otherPos)) {
                return true;
            }

            VoxelShape selfShape = selfState.getFaceOcclusionShape(view, selfPos, facing);

            if (selfShape.isEmpty()) {
                return true;
            } else {
                VoxelShape otherShape = otherState.getFaceOcclusionShape(view, otherPos, DirectionUtil.getOpposite(facing));

                if (otherShape.isEmpty()) {
                    return true;
                } else {
                    // Shapes.block() is compared by reference, so two full cubes hide the face
                    // outright (false). Any other pair of non-empty shapes is settled by lookup.
                    return (selfShape != Shapes.block() || otherShape != Shapes.block()) && lookup(selfShape, otherShape);
                }
            }
        } else {
            return false;
        }

    }
    /**
     * A copycat base always counts as non-occluding. Other ICopycatBlock types answer through
     * their position-aware canOcclude, and all remaining blocks use the state's canOcclude.
     */
    @Unique

    private boolean c6C$canCopycatOcclude(BlockState instance, BlockGetter level, BlockPos.MutableBlockPos otherPos) {

        if (AllBlocks.COPYCAT_BASE.has(instance)) {
            return false;
        }

        Block block = instance.getBlock();
        if(block instanceof ICopycatBlock copycatBlock) {
            return copycatBlock.canOcclude(level,instance,otherPos);
        }

        return  instance.canOcclude();
    }
}
