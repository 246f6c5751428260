/*
 * Keeps the static flag SableEvents.prevent_item_entity raised while
 * SubLevelAssemblyHelper.moveBlocks runs: it is set to true at the method's head and back to false
 * at its tail. The flag is static, so any code reading it while blocks are being moved sees true.
 * require = 0 on both injections lets loading continue if moveBlocks is not found.
 */
package org.pribevo.pr.mixin.Sable;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.pribevo.pr.Content.Compact.Sable.SableEvents;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SubLevelAssemblyHelper.class, remap = false)
public abstract class SubLevelAssemblyHelperMixin {
    @Inject(method = "moveBlocks", at = @At("HEAD"), require = 0)
    private static void beforeMoveBlocks(ServerLevel level, SubLevelAssemblyHelper.AssemblyTransform transform, Iterable<BlockPos> blocks, CallbackInfo ci) {
        SableEvents.prevent_item_entity = true;
    }

    @Inject(method = "moveBlocks", at = @At("TAIL"), require = 0)
    private static void afterMoveBlocks(ServerLevel level, SubLevelAssemblyHelper.AssemblyTransform transform, Iterable<BlockPos> blocks, CallbackInfo ci) {
        SableEvents.prevent_item_entity = false;
    }
}
