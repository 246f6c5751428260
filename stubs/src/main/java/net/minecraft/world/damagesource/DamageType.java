// Stand-in for Minecraft: net.minecraft.world.damagesource.DamageType, a plain placeholder written from this program's callers.
package net.minecraft.world.damagesource;

public class DamageType {
}
