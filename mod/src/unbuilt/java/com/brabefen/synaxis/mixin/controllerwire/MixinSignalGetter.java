/*
 * Lets controller-wire networks supply redstone power on server levels by raising the result of
 * SignalGetter.getSignal. The wire value can raise vanilla's value but never lower it, and other
 * levels keep vanilla's result.
 */
package com.brabefen.synaxis.mixin.controllerwire;

import com.brabefen.synaxis.foundation.controllerwire.ControllerWireNetworkManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.SignalGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SignalGetter.class)
public interface MixinSignalGetter {
    @Inject(
            method = "getSignal",
            at = @At("RETURN"),
            cancellable = true
    )
    private void synaxis$includeControllerWireSignal(BlockPos pos, Direction direction, CallbackInfoReturnable<Integer> cir) {
        if(!((Object)this instanceof ServerLevel serverLevel))return;

        // The position one step against direction is queried; for example, pos (0,64,0) with NORTH
        // gives (0,64,1).
        BlockPos target = pos.relative(direction.getOpposite());
        int controllerWireSignal = ControllerWireNetworkManager.get(serverLevel).getSignalAt(target, direction);
        // For example, a vanilla value of 3 and a wire value of 12 return 12.
        cir.setReturnValue(Math.max(cir.getReturnValue(), controllerWireSignal));
    }
}
