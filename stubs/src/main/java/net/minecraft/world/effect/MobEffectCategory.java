// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectCategory: a plain replacement written from this program's callers.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
