/*
 * Adds controller-wire signals to vanilla SignalGetter.getSignal, but only for server levels.
 * After the original returns, a value of 15 or more is kept, as is the value when the level's
 * ControllerWireNetworkManager has no runtime signals. Otherwise the controller-wire signal read
 * from the neighbour opposite the queried direction replaces the original only if it is stronger.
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

    @Inject(method = "getSignal", at = @At("RETURN"), cancellable = true)
    private void synaxis$includeControllerWireSignal(BlockPos pos, Direction direction, CallbackInfoReturnable<Integer> cir) {
        // Client levels and other SignalGetter implementations keep the vanilla result.
        if (!(this instanceof ServerLevel level)) {
            return;
        }
        // 15 is the maximum redstone power, so no controller-wire signal could raise the result
        // further.
        if (cir.getReturnValue() >= 15) {
            return;
        }
        BlockPos target = pos.relative(direction.getOpposite());
        ControllerWireNetworkManager manager = ControllerWireNetworkManager.get(level);
        if (!manager.hasRuntimeSignals()) {
            return;
        }
        int controllerWireSignal = manager.getSignalAt(target, direction);
        if (controllerWireSignal > cir.getReturnValue()) {
            cir.setReturnValue(controllerWireSignal);
        }
    }
}
