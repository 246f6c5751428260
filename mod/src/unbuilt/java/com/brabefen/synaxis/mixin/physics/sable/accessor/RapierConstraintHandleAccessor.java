/*
 * Gives read access to RapierConstraintHandle's private sceneID int and native handle long,
 * through generated getters on any handle cast to this interface.
 */
package com.brabefen.synaxis.mixin.physics.sable.accessor;

import dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierConstraintHandle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RapierConstraintHandle.class)
public interface RapierConstraintHandleAccessor {
    @Accessor("sceneID")
    int synaxis$getSceneId();

    @Accessor("handle")
    long synaxis$getNativeHandle();
}
