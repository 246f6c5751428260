/*
 * Notifies SableConstraintHooks at the head of RapierConstraintHandle.remove, so the hook sees
 * each constraint while it still exists, before any of the handle's own removal code runs.
 */
package com.brabefen.synaxis.mixin.physics.sable;

import com.brabefen.synaxis.foundation.physics.sable.SableConstraintHooks;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierConstraintHandle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RapierConstraintHandle.class)
public abstract class MixinRapierConstraintHandle {

    @Inject(method = "remove", at = @At("HEAD"))
    private void synaxis$beforeRemove(CallbackInfo callbackInfo) {
        // Casting through Object lets the mixin pass itself on as the target handle.
        SableConstraintHooks.onConstraintRemoving((PhysicsConstraintHandle) (Object) this);
    }
}
