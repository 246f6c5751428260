/*
 * Widens Sable's two chain queries so their results include what `SableConnectedChainBridge` adds.
 * Each static helper is intercepted at `RETURN`, and the collection the original computed is
 * handed to the bridge. Whatever the bridge returns replaces the result, so callers of either
 * query see the merged chain.
 */
package com.brabefen.synaxis.mixin.physics.sable;

import com.brabefen.synaxis.foundation.physics.sable.SableConnectedChainBridge;

import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SubLevelHelper.class)
public abstract class MixinSubLevelHelper {

    /**
     * `cancellable` is required because `setReturnValue` overrides the original result.
     */
    @Inject(
            method = "getConnectedChain",
            at = @At("RETURN"),
            cancellable = true
    )
    private static void synaxis$mergeMirrorConnectedChain(
            SubLevel subLevel,
            CallbackInfoReturnable<Collection<SubLevel>> callbackInfo
    ) {
        // The original connected chain is the input to the merge. The bridge's output fully
        // replaces it, including when that output is empty.
        callbackInfo.setReturnValue(
                SableConnectedChainBridge.mergeConnectedChain(subLevel, callbackInfo.getReturnValue())
        );
    }

    @Inject(
            method = "getLoadingDependencyChain",
            at = @At("RETURN"),
            cancellable = true
    )
    private static void synaxis$mergeMirrorLoadingDependencyChain(
            ServerSubLevel subLevel,
            CallbackInfoReturnable<Collection<ServerSubLevel>> callbackInfo
    ) {
        // The same replacement applies to loading dependencies, which are typed as
        // `ServerSubLevel` rather than any sub-level.
        callbackInfo.setReturnValue(
                SableConnectedChainBridge.mergeLoadingDependencyChain(subLevel, callbackInfo.getReturnValue())
        );
    }
}
