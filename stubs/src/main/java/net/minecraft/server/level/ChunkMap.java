// Stand-in for Minecraft: net.minecraft.server.level.ChunkMap, a plain placeholder written from this program's callers.
package net.minecraft.server.level;

public class ChunkMap {
}
