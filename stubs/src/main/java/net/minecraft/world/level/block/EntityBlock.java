// Stand-in for Minecraft: net.minecraft.world.level.block.EntityBlock, a plain placeholder written from this program's callers.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
