// Stand-in for Minecraft: net.minecraft.world.effect.MobEffectInstance, a plain placeholder written from this program's callers.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
