// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.world.item.ItemStack;

/** A texture showing an item stack; it keeps the stack. */
public class ItemStackTexture implements IGuiTexture {
    private final ItemStack stack;

    public ItemStackTexture(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack getStack() {
        return stack;
    }
}
