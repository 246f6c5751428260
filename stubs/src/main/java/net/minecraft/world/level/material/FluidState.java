// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: a plain replacement written from this program's callers.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;

/** A fluid and its amount (8 = full); a source or a flowing state. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY, 0, false);

    private final Fluid type;
    private final int amount;
    private final boolean source;

    FluidState(Fluid type, int amount, boolean source) {
        this.type = type;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType() {
        return type;
    }

    public FluidType getFluidType() {
        return type.getFluidType();
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return source;
    }

    public int getAmount() {
        return amount;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public float getOwnHeight() {
        return isEmpty() ? 0.0F : amount / 9.0F;
    }

    /** The surface height within the block (0..1); a fluid under the same fluid counts as full. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        if (!isEmpty() && level.getFluidState(pos.above()).getType().isSame(type)) {
            return 1.0F;
        }
        return getOwnHeight();
    }

    /** Fluids here do not flow (no fluid simulation), so the flow is zero. */
    public Vec3 getFlow(BlockGetter level, BlockPos pos) {
        return Vec3.ZERO;
    }

    @Override
    public String toString() {
        return type + "[amount=" + amount + (source ? ",source" : "") + "]";
    }
}
