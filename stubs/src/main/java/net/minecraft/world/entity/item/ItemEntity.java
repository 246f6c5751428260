// Stand-in for Minecraft: net.minecraft.world.entity.item.ItemEntity, a plain placeholder written from this program's callers.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
