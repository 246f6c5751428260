// Stand-in for Hotbath's com.crabmod.hotbath.fluid_details.HotbathFluidType: a plain replacement written from this program's callers.
package com.crabmod.hotbath.fluid_details;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The hot bath fluid type: its textures and tint, registered under the mod's namespace. */
public class HotbathFluidType extends FluidType {
    public static final DeferredRegister<FluidType> FLUID_TYPES = DeferredRegister.create(
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_type")), "hotbath");

    private final int tintColor;
    private final ResourceLocation stillTexture;
    private final ResourceLocation flowingTexture;

    public HotbathFluidType(FluidType.Properties properties, int tintColor, ResourceLocation stillTexture, ResourceLocation flowingTexture) {
        super(properties);
        this.tintColor = tintColor;
        this.stillTexture = stillTexture;
        this.flowingTexture = flowingTexture;
    }

    public int getTintColor() {
        return tintColor;
    }

    public ResourceLocation getStillTexture() {
        return stillTexture;
    }

    public ResourceLocation getFlowingTexture() {
        return flowingTexture;
    }

    /** Registers the hot bath fluid type. */
    public static DeferredHolder<FluidType, FluidType> getHotBathFluidType() {
        return register("hot_bath",
                FluidType.Properties.create().descriptionId("fluid_type.hotbath.hot_bath"),
                0xFFE0F4FF,
                ResourceLocation.fromNamespaceAndPath("hotbath", "block/hot_bath_still"),
                ResourceLocation.fromNamespaceAndPath("hotbath", "block/hot_bath_flow"),
                () -> null, () -> null, () -> null, () -> null);
    }

    /** The four suppliers are the fluid's extra client parts; none is used here. */
    public static DeferredHolder<FluidType, FluidType> register(String name, FluidType.Properties properties, int tintColor,
                                                                ResourceLocation stillTexture, ResourceLocation flowingTexture,
                                                                Supplier<?> a, Supplier<?> b, Supplier<?> c, Supplier<?> d) {
        return FLUID_TYPES.register(name, () -> new HotbathFluidType(properties, tintColor, stillTexture, flowingTexture));
    }
}
