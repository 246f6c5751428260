// Stand-in for Minecraft: net.minecraft.world.level.chunk.status.ChunkStatus, a plain placeholder written from this program's callers.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}
