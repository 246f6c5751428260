// Stand-in for Minecraft: net.minecraft.world.level.block.entity.BlockEntityType, a plain placeholder written from this program's callers.
package net.minecraft.world.level.block.entity;

public class BlockEntityType {
}
