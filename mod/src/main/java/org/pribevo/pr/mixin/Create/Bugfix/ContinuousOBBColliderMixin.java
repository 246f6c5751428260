/*
 * Patches the continuous separation manifold in Create's collider so that getTimeOfImpact starts
 * with a non-null normal axis, writing into the target object's shadowed fields before its own
 * code reads them.
 */
package org.pribevo.pr.mixin.Create.Bugfix;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.simibubi.create.foundation.collision.ContinuousOBBCollider$ContinuousSeparationManifold", remap = false)
public abstract class ContinuousOBBColliderMixin {
    @Shadow
    Vec3 normalAxis;
    @Shadow
    Vec3 axis;

    // Falls back to the separating axis, or straight up, when no normal axis was set
    @Inject(method = "getTimeOfImpact", at = @At("HEAD"))
    private void onSeparate(CallbackInfoReturnable<Double> cir) {
        if(normalAxis == null) {
            // The upward vector is only built when axis is also null; otherwise normalAxis ends up
            // referring to the same Vec3 as axis.
            normalAxis = Objects.requireNonNullElseGet(axis, () -> new Vec3(0.0, 1.0, 0.0));
        }
    }
}
