/*
 * Lets the engage gizmo override where a client sub-level is drawn. Before `renderPose` runs, the
 * gizmo manager is given the sub-level's body id, the rotation point and scale of its logical
 * pose, and the partial tick. If it returns a pose, that pose is returned and the original method
 * is skipped. Otherwise Sable's own render pose is used.
 */
package com.brabefen.synaxis.mixin.physics.sable.client;

import com.brabefen.synaxis.foundation.gizmo.client.ClientEngageGizmoManager;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.sable.SableBodyIds;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * `remap = false` keeps Mixin from remapping the target names, which are matched as written.
 */
@Mixin(value = ClientSubLevel.class, remap = false)
public abstract class MixinClientSubLevelRenderPose {

    @Inject(method = "renderPose(F)Ldev/ryanhcode/sable/companion/math/Pose3dc;", at = @At("HEAD"), cancellable = true)
    private void synaxis$previewEngageGizmoPose(float partialTicks, CallbackInfoReturnable<Pose3dc> cir) {
        ClientSubLevel self = (ClientSubLevel) (Object) this;
        BodyId bodyId = SableBodyIds.of(self.getLevel(), self);
        // Only the rotation point and scale of the logical pose go to the gizmo manager, and the
        // preview supplies the rest.
        Pose3dc logicalPose = self.logicalPose();
        ClientEngageGizmoManager.previewRenderPose(
                bodyId,
                logicalPose.rotationPoint(),
                logicalPose.scale(),
                partialTicks
        ).ifPresent(cir::setReturnValue);
    }
}
