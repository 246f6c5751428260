// Stand-in for Minecraft: net.minecraft.world.InteractionResultHolder, a plain placeholder written from this program's callers.
package net.minecraft.world;

public class InteractionResultHolder {
}
