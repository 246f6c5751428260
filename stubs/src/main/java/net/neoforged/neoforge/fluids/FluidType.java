// Stand-in for NeoForge/FML: net.neoforged.neoforge.fluids.FluidType, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.fluids;

public class FluidType {
}
