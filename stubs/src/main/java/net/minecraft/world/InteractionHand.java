// Stand-in for Minecraft: net.minecraft.world.InteractionHand, a plain placeholder written from this program's callers.
package net.minecraft.world;

public class InteractionHand {
}
