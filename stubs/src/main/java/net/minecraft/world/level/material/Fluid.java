// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a plain replacement written from this program's callers.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.neoforged.neoforge.fluids.FluidType;

/** A fluid kind. A fluid's states are its source state and its flowing states of amount 1..7. */
public class Fluid {
    private final String name;
    private final Supplier<FluidType> fluidType;
    private final FluidState sourceState;

    public Fluid(String name, Supplier<FluidType> fluidType) {
        this.name = name;
        this.fluidType = fluidType;
        this.sourceState = new FluidState(this, 8, true);
    }

    /** NeoForge's description of this fluid (motion scale, whether it pushes entities, ...). */
    public FluidType getFluidType() {
        return fluidType.get();
    }

    public FluidState defaultFluidState() {
        return sourceState;
    }

    public FluidState getSource(boolean falling) {
        return sourceState;
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return amount >= 8 ? sourceState : new FluidState(this, amount, false);
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    @Override
    public String toString() {
        return "Fluid{" + name + "}";
    }
}
