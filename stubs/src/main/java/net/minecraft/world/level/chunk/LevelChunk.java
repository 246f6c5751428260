// Stand-in for Minecraft: net.minecraft.world.level.chunk.LevelChunk, a plain placeholder written from this program's callers.
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
