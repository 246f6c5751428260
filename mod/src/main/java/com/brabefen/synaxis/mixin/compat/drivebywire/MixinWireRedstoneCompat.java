/*
 * Post-processes the result of Drive By Wire's WireRedstoneCompat.getSignalIncludingReverseWire.
 * The original return value is passed, with the same level, position and direction, to
 * ControllerWireRedstoneCompat.getSignalIncludingControllerWire, and that method's answer replaces
 * it unconditionally. @Pseudo allows the target class to be absent, and remap = false keeps the
 * method name unmapped.
 */
package com.brabefen.synaxis.mixin.compat.drivebywire;

import com.brabefen.synaxis.foundation.controllerwire.ControllerWireRedstoneCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "edn.stratodonut.drivebywire.compat.WireRedstoneCompat", remap = false)
public abstract class MixinWireRedstoneCompat {

    @Inject(method = "getSignalIncludingReverseWire", at = @At("RETURN"), cancellable = true, remap = false)
    private static void synaxis$includeControllerWireSignal(
            Level level,
            BlockPos queriedPos,
            Direction queriedDirection,
            CallbackInfoReturnable<Integer> cir
    ) {
        cir.setReturnValue(ControllerWireRedstoneCompat.getSignalIncludingControllerWire(
                level,
                queriedPos,
                queriedDirection,
                cir.getReturnValue()
        ));
    }
}
