/*
 * Changes Create's fluid drain search. In checkValid, the constant 1000 becomes 7. In
 * continueSearch, the frontier is emptied once the visited set reaches 1.2 times maxBlocks, the
 * same factor FluidManipulationBehaviourMixin applies to the search limit.
 */
package org.pribevo.pr.mixin.Create;

import com.simibubi.create.content.fluids.transfer.FluidDrainingBehaviour;
import com.simibubi.create.content.fluids.transfer.FluidManipulationBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = FluidDrainingBehaviour.class, remap = false)
public abstract class FluidDrainingBehaviourMixin extends FluidManipulationBehaviour {

    @Shadow
    private Set<BlockPos> validationSet;

    public FluidDrainingBehaviourMixin(SmartBlockEntity be) {
        super(be);
    }

    @ModifyConstant(method = "checkValid", constant = @Constant(intValue = 1000))
    private int modifyCheckValid(int original){
        return 7;
    }

    @Redirect(method = "continueSearch", at = @At(value = "INVOKE", target = "Ljava/util/Set;size()I"))
    private int redirectVisitedSize(Set<BlockPos> instance){
        // Stop expanding the search once the visited set reaches the raised block limit
        if(instance.size() >= Mth.ceil(this.maxBlocks() * 1.2)) {
            ((FluidManipulationBehaviourAccessor) this).getFrontier().clear();
        }
        // Clearing the frontier leaves continueSearch nothing to expand; with maxBlocks 100 this
        // happens once 120 positions are visited. The call itself yields validationSet's size.
        return validationSet.size();
    }
}
