/*
 * Loot tables decode into this function through CODEC. apply draws a quality from the loot
 * context's random source and passes it, with the secondary-count range, to AffixPools, which
 * changes the stack in place. getType points back to the holder in LootFunctionRegistry, so the
 * function is encoded under its registered type.
 */
package org.pribevo.pr.Content.Affixs.LootFunctions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;

import org.pribevo.pr.Content.Affixs.AffixPools;

/**
 * Loot function c6c:random_affixes. Rolls a quality uniformly in [min_quality, max_quality], which
 * picks the gear rarity, then rolls one primary and min_secondaries..max_secondaries secondary
 * affixes through AffixPools.
 */
public class RandomAffixFunction implements LootItemFunction {
    /**
     * All four fields are required because none has a default. The group order must match the
     * constructor's parameter order.
     */
    public static final MapCodec<RandomAffixFunction> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.FLOAT.fieldOf("min_quality").forGetter(f -> f.minQuality),
            Codec.FLOAT.fieldOf("max_quality").forGetter(f -> f.maxQuality),
            Codec.INT.fieldOf("min_secondaries").forGetter(f -> f.minSecondaries),
            Codec.INT.fieldOf("max_secondaries").forGetter(f -> f.maxSecondaries)
    ).apply(instance, RandomAffixFunction::new));

    private final float minQuality;
    private final float maxQuality;
    private final int minSecondaries;
    private final int maxSecondaries;

    public RandomAffixFunction(float minQuality, float maxQuality, int minSecondaries, int maxSecondaries) {
        this.minQuality = minQuality;
        this.maxQuality = maxQuality;
        this.minSecondaries = minSecondaries;
        this.maxSecondaries = maxSecondaries;
    }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        // The quality is a linear interpolation. For example, with min 0.2, max 0.6 and nextFloat
        // 0.5, the quality is 0.2 + 0.4 * 0.5 = 0.4. Because nextFloat is below 1, the max itself
        // is never drawn. If max is below min, the result falls between them in reverse.
        float quality = minQuality + (maxQuality - minQuality) * context.getRandom().nextFloat();
        AffixPools.applyRandomAffixes(stack, context, quality, minSecondaries, maxSecondaries);
        // The same stack that came in goes out, already changed.
        return stack;
    }

    @Override
    public LootItemFunctionType<RandomAffixFunction> getType() {
        return LootFunctionRegistry.RANDOM_AFFIXES.get();
    }
}
