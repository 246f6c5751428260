// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForgeMod: a plain replacement written from this program's callers.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * The fluid types NeoForge gives the empty fluid, water and lava.
 */
public final class NeoForgeMod {
    public static final Holder<FluidType> EMPTY_TYPE = Holder.direct(new FluidType(FluidType.Properties.create()
            .descriptionId("block.minecraft.air").motionScale(1.0D).canPushEntity(false).air()));
    public static final Holder<FluidType> WATER_TYPE = Holder.direct(new FluidType(FluidType.Properties.create()
            .descriptionId("block.minecraft.water").canConvertToSource(true)));
    public static final Holder<FluidType> LAVA_TYPE = Holder.direct(new FluidType(FluidType.Properties.create()
            .descriptionId("block.minecraft.lava").motionScale(0.0023333333333333335D)));

    private NeoForgeMod() {
    }
}
