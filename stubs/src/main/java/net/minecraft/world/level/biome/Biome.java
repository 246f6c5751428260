// Stand-in for Minecraft: net.minecraft.world.level.biome.Biome, a plain placeholder written from this program's callers.
package net.minecraft.world.level.biome;

public class Biome {
}
