// Stand-in for NeoForge's net.neoforged.neoforge.common.extensions.IEntityExtension: a plain replacement written from this program's callers.
package net.neoforged.neoforge.common.extensions;

import net.neoforged.neoforge.fluids.FluidType;

/**
 * What NeoForge adds to every entity: its view of the fluids it stands in, by fluid type.
 */
public interface IEntityExtension {
    /** The height of this fluid type on the entity; 0 when it is not in it. */
    double getFluidTypeHeight(FluidType type);

    /** True when the entity is in any fluid. */
    boolean isInFluidType();

    /** True when the entity is in this fluid type. */
    default boolean isInFluidType(FluidType type) {
        return getFluidTypeHeight(type) > 0.0D;
    }
}
