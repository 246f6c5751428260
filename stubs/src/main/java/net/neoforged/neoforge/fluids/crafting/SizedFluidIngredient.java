// Stand-in for NeoForge/FML: net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.fluids.crafting;

public class SizedFluidIngredient {
}
