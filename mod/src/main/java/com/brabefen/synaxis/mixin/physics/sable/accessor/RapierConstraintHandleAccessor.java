/*
 * Generates getters for two private `long` fields of a Rapier constraint handle, its scene handle
 * and its native handle.
 */
package com.brabefen.synaxis.mixin.physics.sable.accessor;

import dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierConstraintHandle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RapierConstraintHandle.class)
public interface RapierConstraintHandleAccessor {

    /**
     * The getter name differs from the field it reads, which is `sceneHandle`.
     */
    @Accessor("sceneHandle")
    long synaxis$getSceneId();

    @Accessor("handle")
    long synaxis$getNativeHandle();
}
