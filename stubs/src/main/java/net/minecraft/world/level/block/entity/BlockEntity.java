// Stand-in for Minecraft: net.minecraft.world.level.block.entity.BlockEntity, a plain placeholder written from this program's callers.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
