// Stand-in for NeoForge/FML: net.neoforged.neoforge.items.IItemHandlerModifiable, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.items;

public class IItemHandlerModifiable {
}
