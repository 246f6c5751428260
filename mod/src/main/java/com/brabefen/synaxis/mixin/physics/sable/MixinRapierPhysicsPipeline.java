/*
 * After the Rapier pipeline adds a constraint, this reports the new constraint to
 * `SableConstraintHooks`. The hook receives the pipeline's server level, each body narrowed to a
 * `ServerSubLevel` where it is one, the configuration and the returned handle. It runs at
 * `RETURN`, so the handle it reports is the one the original method produced.
 */
package com.brabefen.synaxis.mixin.physics.sable;

import com.brabefen.synaxis.foundation.physics.sable.SableConstraintHooks;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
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
     * The level this pipeline simulates, passed through so the hook knows which world the
     * constraint belongs to.
     */
    @Shadow
    @Final
    private ServerLevel level;

    @Inject(
            method = "addConstraint(Ldev/ryanhcode/sable/api/physics/PhysicsPipelineBody;Ldev/ryanhcode/sable/api/physics/PhysicsPipelineBody;Ldev/ryanhcode/sable/api/physics/constraint/PhysicsConstraintConfiguration;)Ldev/ryanhcode/sable/api/physics/constraint/PhysicsConstraintHandle;",
            at = @At("RETURN")
    )
    private void synaxis$afterAddConstraint(
            @Nullable PhysicsPipelineBody bodyA,
            @Nullable PhysicsPipelineBody bodyB,
            PhysicsConstraintConfiguration<?> configuration,
            CallbackInfoReturnable<PhysicsConstraintHandle> callbackInfo
    ) {
        PhysicsConstraintHandle handle = callbackInfo.getReturnValue();
        // A null handle means no constraint exists to report, so the hook is skipped.
        if (handle == null) {
            return;
        }

        // A body that is null or not a `ServerSubLevel` is passed as null. For example, a
        // constraint between a sub-level and the static world gives a null on that side.
        ServerSubLevel sublevelA = bodyA instanceof ServerSubLevel serverSubLevelA ? serverSubLevelA : null;
        ServerSubLevel sublevelB = bodyB instanceof ServerSubLevel serverSubLevelB ? serverSubLevelB : null;
        SableConstraintHooks.onConstraintAdded(level, sublevelA, sublevelB, configuration, handle);
    }
}
