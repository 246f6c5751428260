// Stand-in for NeoForge's net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient: a plain replacement written from this program's callers.
package net.neoforged.neoforge.fluids.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * A recipe input asking for at least an amount of any of some fluids.
 */
public final class SizedFluidIngredient {
    /** {"fluid": id, "amount": mB}; only an ingredient of one fluid is written. */
    public static final Codec<SizedFluidIngredient> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.FLUID.byNameCodec().fieldOf("fluid").forGetter(ingredient -> ingredient.fluids.iterator().next()),
            Codec.INT.validate(amount -> amount > 0 ? DataResult.success(amount) : DataResult.error(() -> "Amount must be positive: " + amount))
                    .fieldOf("amount").forGetter(SizedFluidIngredient::amount)
    ).apply(instance, SizedFluidIngredient::of));

    private final Set<Fluid> fluids;
    private final int amount;

    public SizedFluidIngredient(Set<Fluid> fluids, int amount) {
        if (amount <= 0) {
            throw new IllegalArgumentException("Amount must be positive: " + amount);
        }
        this.fluids = Set.copyOf(fluids);
        this.amount = amount;
    }

    public static SizedFluidIngredient of(Fluid fluid, int amount) {
        return new SizedFluidIngredient(Set.of(fluid), amount);
    }

    public int amount() {
        return amount;
    }

    /** The fluids accepted, each as a stack of the asked amount. */
    public List<FluidStack> getFluids() {
        return fluids.stream().map(fluid -> new FluidStack(fluid, amount)).toList();
    }

    /** True when the stack holds an accepted fluid in at least the asked amount. */
    public boolean test(FluidStack stack) {
        return stack != null && !stack.isEmpty() && fluids.contains(stack.getFluid()) && stack.getAmount() >= amount;
    }
}
