// Stand-in for Minecraft's net.minecraft.world.level.ItemLike: a plain replacement written from this program's callers.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item (an item, a block). */
public interface ItemLike {
    Item asItem();
}
