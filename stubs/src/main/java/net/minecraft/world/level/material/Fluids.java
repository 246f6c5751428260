// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: a plain replacement written from this program's callers.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForgeMod;

/** The vanilla fluids, registered under minecraft ids. */
public final class Fluids {
    public static final Fluid EMPTY = named(new Fluid("empty", () -> NeoForgeMod.EMPTY_TYPE.value()), "empty");
    public static final Fluid WATER = named(new Fluid("water", () -> NeoForgeMod.WATER_TYPE.value()), "water");
    public static final Fluid LAVA = named(new Fluid("lava", () -> NeoForgeMod.LAVA_TYPE.value()), "lava");

    private Fluids() {
    }

    private static Fluid named(Fluid fluid, String name) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }
}
