// Stand-in for NeoForge's net.neoforged.neoforge.items.IItemHandler: a plain replacement written from this program's callers.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/**
 * An inventory of numbered slots that items can be put into and taken out of.
 */
public interface IItemHandler {
    int getSlots();

    /** The stack in the slot; callers must not change it. */
    ItemStack getStackInSlot(int slot);

    /** Puts the stack into the slot and returns what did not fit; simulate only reports. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to amount items from the slot and returns them; simulate only reports. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
