// Stand-in for Minecraft: net.minecraft.world.level.chunk.storage.ChunkSerializer, a plain placeholder written from this program's callers.
package net.minecraft.world.level.chunk.storage;

public class ChunkSerializer {
}
