// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidStack: a plain replacement written from this program's callers.
package net.neoforged.neoforge.fluids;

import java.util.Objects;

import net.minecraft.world.level.material.Fluid;

/**
 * An amount of one fluid, in millibuckets.
 */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(null, 0);

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    /** The fluid, or null for the empty stack. */
    public Fluid getFluid() {
        // Gives null for the empty stack in this stub, unlike NeoForge, where an empty stack
        // reports Fluids.EMPTY.
        return fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        if (this == EMPTY) {
            throw new IllegalStateException("Cannot change the empty fluid stack");
        }
        this.amount = amount;
    }

    public boolean isEmpty() {
        return this == EMPTY || fluid == null || amount <= 0;
    }

    public boolean is(Fluid other) {
        return !isEmpty() && fluid == other;
    }

    public FluidStack copy() {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount);
    }

    public FluidStack copyWithAmount(int newAmount) {
        return isEmpty() ? EMPTY : new FluidStack(fluid, newAmount);
    }

    public static boolean isSameFluid(FluidStack first, FluidStack second) {
        return Objects.equals(first.getFluid(), second.getFluid());
    }

    @Override
    public String toString() {
        return isEmpty() ? "FluidStack[empty]" : "FluidStack[" + amount + " " + fluid + "]";
    }
}
