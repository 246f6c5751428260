// Stand-in for Minecraft's net.minecraft.world.food.FoodProperties: a plain replacement written from this program's callers.
package net.minecraft.world.food;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

/** What eating an item gives. */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds,
        Optional<ItemStack> usingConvertsTo, List<PossibleEffect> effects) {

    /** An effect given with a probability. */
    public record PossibleEffect(MobEffectInstance effectSource, float probability) {
        public MobEffectInstance effect() {
            return new MobEffectInstance(effectSource);
        }
    }
}
