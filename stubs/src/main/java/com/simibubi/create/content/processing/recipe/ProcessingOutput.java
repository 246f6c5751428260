// Stand-in for Create's com.simibubi.create.content.processing.recipe.ProcessingOutput: a plain replacement written from this program's callers.
package com.simibubi.create.content.processing.recipe;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** A recipe result: a stack, each item of which is kept with the given chance. */
public class ProcessingOutput {
    private final ItemStack stack;
    private final float chance;

    public ProcessingOutput(ItemStack stack, float chance) {
        this.stack = stack;
        this.chance = chance;
    }

    public ItemStack getStack() {
        return stack;
    }

    public float getChance() {
        return chance;
    }

    /** Rolls each item of the stack against the chance; EMPTY when none is kept. */
    public ItemStack rollOutput(RandomSource random) {
        int amount = stack.getCount();
        for (int roll = 0; roll < stack.getCount(); roll++) {
            if (random.nextFloat() > chance) {
                amount--;
            }
        }
        return amount == 0 ? ItemStack.EMPTY : stack.copyWithCount(amount);
    }
}
