// Stand-in for Minecraft: net.minecraft.world.item.alchemy.PotionContents, a plain placeholder written from this program's callers.
package net.minecraft.world.item.alchemy;

public class PotionContents {
}
