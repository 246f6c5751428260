// Stand-in for NeoForge's net.neoforged.neoforge.items.IItemHandlerModifiable: a plain replacement written from this program's callers.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/**
 * An item handler whose slots can also be set directly.
 */
public interface IItemHandlerModifiable extends IItemHandler {
    void setStackInSlot(int slot, ItemStack stack);
}
