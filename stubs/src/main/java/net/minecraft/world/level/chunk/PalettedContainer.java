// Stand-in for Minecraft: net.minecraft.world.level.chunk.PalettedContainer, a plain placeholder written from this program's callers.
package net.minecraft.world.level.chunk;

public class PalettedContainer {
}
