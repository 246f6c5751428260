/*
 * Raises the result of the getSignal(BlockPos, Direction) method that Drive By Wire adds to
 * ServerLevel, so that it takes controller-wire signals into account. After the original method
 * returns, its value is kept if it is already 15 or more, or if the level's
 * ControllerWireNetworkManager has no runtime signals. Otherwise the larger of the original value
 * and the controller-wire signal is returned.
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
    private void synaxis$includeControllerWireSignal(BlockPos pos, Direction direction, CallbackInfoReturnable<Integer> cir) {
        if (cir.getReturnValue() >= 15) {
            return;
        }
        ServerLevel level = (ServerLevel) (Object) this;
        // The source is the neighbour opposite the queried direction. For example, pos (0,64,0)
        // with direction EAST gives target (-1,64,0).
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
