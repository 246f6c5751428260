// Stand-in for Create's com.simibubi.create.content.processing.recipe.ProcessingOutput: a plain replacement written from this program's callers.
package com.simibubi.create.content.processing.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** A recipe result: a stack, each item of which is kept with the given chance. */
public class ProcessingOutput {
    /** {"id": item, "count": n (default 1), "chance": 0..1 (default 1)}. */
    public static final Codec<ProcessingOutput> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(output -> output.stack.getItem()),
            Codec.INT.optionalFieldOf("count", 1).forGetter(output -> output.stack.getCount()),
            Codec.FLOAT.optionalFieldOf("chance", 1.0f).forGetter(ProcessingOutput::getChance)
    ).apply(instance, (item, count, chance) -> new ProcessingOutput(new ItemStack(item, count), chance)));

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
