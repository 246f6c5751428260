// Stand-in for Minecraft: net.minecraft.util.RandomSource, a plain placeholder written from this program's callers.
package net.minecraft.util;

public class RandomSource {
}
