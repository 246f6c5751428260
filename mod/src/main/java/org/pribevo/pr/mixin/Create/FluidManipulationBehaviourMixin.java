/*
 * Alters Create's FluidManipulationBehaviour.search in two ways. Each position it would add is
 * checked first, and flowing fluid resting on flowing fluid of the same type is dropped. The
 * maxBlocks limit that search reads is also raised by 20 percent, rounded up.
 */
package org.pribevo.pr.mixin.Create;

import com.simibubi.create.content.fluids.transfer.FluidManipulationBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = FluidManipulationBehaviour.class,remap = false)
public abstract class FluidManipulationBehaviourMixin extends BlockEntityBehaviour {
    /**
     * Calls through this shadow reach the subclass's own limit. They are not redirected, because
     * the redirect below only matches calls inside search.
     */
    @Shadow protected abstract int maxBlocks();

    public FluidManipulationBehaviourMixin(SmartBlockEntity be) {
        super(be);
    }

    @Redirect(method = "search", at = @At(value = "INVOKE", target = "Ljava/util/function/BiConsumer;accept(Ljava/lang/Object;Ljava/lang/Object;)V"))
    private void redirectAddAccept(BiConsumer<BlockPos, Integer> add, Object posObj, Object distObj) {
        BlockPos pos = (BlockPos)posObj;
        Integer distance = (Integer)distObj;
        Level world = this.getWorld();
        FluidState currentState = world.getFluidState(pos);
        // Skip flowing fluid that sits on top of more flowing fluid of the same type
        if (!currentState.isSource()) {
            FluidState belowState = world.getFluidState(pos.below());
            if (!belowState.isEmpty() && !belowState.isSource() && belowState.getType().isSame(currentState.getType())) {
                return;
            }
        }
        add.accept(pos, distance);
    }

    @Redirect(method = "search", at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/fluids/transfer/FluidManipulationBehaviour;maxBlocks()I"))
    private int redirectMaxBlocks(FluidManipulationBehaviour instance){
        // With maxBlocks 50 this returns ceil(60.0) = 60.
        return Mth.ceil(this.maxBlocks() * 1.2) ;
    }

}
