/*
 * Raises the result of the getSignal method that Drive By Wire adds to ServerLevel, so that it is
 * at least the controller-wire signal for the same position and direction.
 */
package com.brabefen.synaxis.mixin.compat.drivebywire;

import com.brabefen.synaxis.foundation.controllerwire.ControllerWireNetworkManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerLevel.class, priority = 900)
public abstract class MixinDbwaServerLevelSignal {
    @Inject(method = "getSignal", at = @At("RETURN"), cancellable = true)
    @Dynamic("Drive By Wire adds ServerLevel#getSignal(BlockPos, Direction) via edn.stratodonut.drivebywire.mixin.MixinServerLevel")
    private void synaxis$includeControllerWireSignal(BlockPos pos,
                                                     Direction direction,
                                                     CallbackInfoReturnable<Integer> cir) {
        // The network is queried at the neighbor on the side opposite the direction: for pos
        // 0,64,0 and EAST, it reads -1,64,0 with EAST. Taking the max never lowers the original
        // result, so 5 and 12 give 12.
        int controllerWireSignal = ControllerWireNetworkManager.get((ServerLevel) (Object) this)
                .getSignalAt(pos.relative(direction.getOpposite()), direction);
        cir.setReturnValue(Math.max(cir.getReturnValue(), controllerWireSignal));
    }
}
