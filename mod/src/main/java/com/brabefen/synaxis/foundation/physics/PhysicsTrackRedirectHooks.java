/*
 * Static entry points that forward assembly-move notifications and dimension-dirty marks to the
 * shared track redirect bus from SynaxisPhysics. Each call does nothing when no bus is available
 * or a required argument is null. The before and after calls are meant to bracket one assembly
 * move, because the bus pairs them on a per-thread stack.
 */
package com.brabefen.synaxis.foundation.physics;

import com.brabefen.synaxis.foundation.physics.redirect.RedirectKind;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class PhysicsTrackRedirectHooks {

    private PhysicsTrackRedirectHooks() {
    }

    public static void beforeAssemblyMove(
            ServerLevel originLevel,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks
    ) {
        PhysicsTrackRedirectBus redirects = SynaxisPhysics.trackRedirectBus();
        if (redirects == null || originLevel == null || transform == null || blocks == null) {
            return;
        }
        redirects.beforeAssemblyMove(originLevel, transform, blocks);
    }

    public static void afterAssemblyMove(
            ServerLevel originLevel,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks
    ) {
        PhysicsTrackRedirectBus redirects = SynaxisPhysics.trackRedirectBus();
        // This skips under the same conditions as beforeAssemblyMove, so a before call that was
        // skipped here is not matched by a pop on the bus stack.
        if (redirects == null || originLevel == null || transform == null || blocks == null) {
            return;
        }
        redirects.afterAssemblyMove(originLevel, transform, blocks);
    }

    public static void markDimensionDirty(BodyId bodyId, RedirectKind kind) {
        PhysicsTrackRedirectBus redirects = SynaxisPhysics.trackRedirectBus();
        if (redirects == null || bodyId == null) {
            return;
        }
        // A null kind becomes UNKNOWN. Only the body's dimension is passed on, so every binding in
        // that dimension is re-checked on the next server post-tick.
        redirects.markDimensionDirty(bodyId.dimension(), Objects.requireNonNullElse(kind, RedirectKind.UNKNOWN));
    }
}
