// Stand-in for Minecraft: net.minecraft.world.level.block.Block, a plain placeholder written from this program's callers.
package net.minecraft.world.level.block;

public class Block {
}
