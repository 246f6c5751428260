// Stand-in for Minecraft's net.minecraft.tags.FluidTags: a plain replacement written from this program's callers.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = create(ResourceLocation.withDefaultNamespace("water"));
    public static final TagKey<Fluid> LAVA = create(ResourceLocation.withDefaultNamespace("lava"));

    private FluidTags() {
    }

    public static TagKey<Fluid> create(ResourceLocation location) {
        return TagKey.create(Registries.FLUID, location);
    }
}
