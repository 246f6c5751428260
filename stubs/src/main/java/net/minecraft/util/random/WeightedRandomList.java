// Stand-in for Minecraft: net.minecraft.util.random.WeightedRandomList, a plain placeholder written from this program's callers.
package net.minecraft.util.random;

public class WeightedRandomList {
}
