/*
 * Brackets every call of SubLevelAssemblyHelper.moveBlocks with PhysicsTrackRedirectHooks.
 * beforeAssemblyMove runs first and afterAssemblyMove runs on return, each with the same level,
 * transform and block iterable. Whatever the two hooks share between calls is kept inside
 * PhysicsTrackRedirectHooks.
 */
package com.brabefen.synaxis.mixin.physics.sable;

import com.brabefen.synaxis.foundation.physics.PhysicsTrackRedirectHooks;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SubLevelAssemblyHelper.class)
public abstract class MixinSubLevelAssemblyHelper {

    @Inject(
            method = "moveBlocks",
            at = @At("HEAD")
    )
    private static void synaxis$beforeMoveBlocks(
            ServerLevel level,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks,
            CallbackInfo callbackInfo
    ) {
        // Runs before moveBlocks has changed the world, so the hook sees the world as it was
        // before the move.
        PhysicsTrackRedirectHooks.beforeAssemblyMove(level, transform, blocks);
    }

    @Inject(
            method = "moveBlocks",
            at = @At("RETURN")
    )
    private static void synaxis$afterMoveBlocks(
            ServerLevel level,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks,
            CallbackInfo callbackInfo
    ) {
        // A RETURN injection does not fire if moveBlocks throws, so in that case only the before
        // hook runs.
        PhysicsTrackRedirectHooks.afterAssemblyMove(level, transform, blocks);
    }
}
