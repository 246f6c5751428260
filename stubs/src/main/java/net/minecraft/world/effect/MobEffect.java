// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: a plain replacement written from this program's callers.
package net.minecraft.world.effect;

/** A status effect kind. */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }

    public boolean isBeneficial() {
        return category == MobEffectCategory.BENEFICIAL;
    }
}
