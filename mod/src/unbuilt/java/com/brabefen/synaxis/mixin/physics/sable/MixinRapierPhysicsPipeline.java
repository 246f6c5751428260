/*
 * Reports each constraint created through RapierPhysicsPipeline.addConstraint to
 * SableConstraintHooks.onConstraintAdded, together with the pipeline's level, both sublevels and
 * the configuration. With the head hook on RapierConstraintHandle.remove, this gives
 * SableConstraintHooks both ends of a constraint's life.
 */
package com.brabefen.synaxis.mixin.physics.sable;

import com.brabefen.synaxis.foundation.physics.sable.SableConstraintHooks;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RapierPhysicsPipeline.class)
public abstract class MixinRapierPhysicsPipeline {
    /**
     * Shadows the pipeline's own level field, so the hook reports the level the pipeline belongs
     * to.
     */
    @Shadow
    @Final
    private ServerLevel level;


    @Inject(
            method = "addConstraint",
            at = @At("RETURN")
    )
    private void synaxis$afterAddConstraint(
            @Nullable ServerSubLevel sublevelA,
            @Nullable ServerSubLevel sublevelB,
            PhysicsConstraintConfiguration<?> configuration,
            CallbackInfoReturnable<PhysicsConstraintHandle> callbackInfo
    ) {
        PhysicsConstraintHandle handle = callbackInfo.getReturnValue();
        // A null handle is skipped; either sublevel may be null and is passed on unchanged.
        if(handle != null){
            SableConstraintHooks.onConstraintAdded(level, sublevelA, sublevelB, configuration, handle);
        }
    }
}
