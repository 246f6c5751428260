// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: a plain replacement written from this program's callers.
package net.minecraft.world.level.material;

import net.neoforged.neoforge.common.NeoForgeMod;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", () -> NeoForgeMod.EMPTY_TYPE.value());
    public static final Fluid WATER = new Fluid("water", () -> NeoForgeMod.WATER_TYPE.value());
    public static final Fluid LAVA = new Fluid("lava", () -> NeoForgeMod.LAVA_TYPE.value());

    private Fluids() {
    }
}
