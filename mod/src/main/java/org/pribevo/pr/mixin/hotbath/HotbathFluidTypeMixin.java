/*
 * Changes the fluid properties that getHotBathFluidType passes when it registers its fluid type,
 * so the fluid can form source blocks. The FluidType.Properties argument, index 1 of the register
 * call, is intercepted, canConvertToSource(true) is applied, and its result is passed on. require
 * = 0 skips the change without error if that call is not found.
 */
package org.pribevo.pr.mixin.hotbath;

import com.crabmod.hotbath.fluid_details.HotbathFluidType;

import net.neoforged.neoforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(HotbathFluidType.class)
public abstract class HotbathFluidTypeMixin {

    @ModifyArg(method = "getHotBathFluidType", at = @At(value = "INVOKE", target = "Lcom/crabmod/hotbath/fluid_details/HotbathFluidType;register(Ljava/lang/String;Lnet/neoforged/neoforge/fluids/FluidType$Properties;ILnet/minecraft/resources/ResourceLocation;Lnet/minecraft/resources/ResourceLocation;Ljava/util/function/Supplier;Ljava/util/function/Supplier;Ljava/util/function/Supplier;Ljava/util/function/Supplier;)Lnet/neoforged/neoforge/registries/DeferredHolder;"), index = 1, require = 0)
    private static FluidType.Properties modifyStillTextureArg(FluidType.Properties properties) {

        return  properties.canConvertToSource(true);
    }

}
