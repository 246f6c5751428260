// Stand-in for Create Mobile Packages' com.kreidev.cmpackagecouriers.stock_ticker.PortableStockTicker: a plain replacement written from this program's callers.
package com.kreidev.cmpackagecouriers.stock_ticker;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The portable stock ticker item. */
public class PortableStockTicker extends Item {

    public PortableStockTicker(Properties properties) {
        super(properties);
    }

    /** The first portable stock ticker in the inventory, or null when there is none. */
    public static ItemStack find(Inventory inventory) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.getItem() instanceof PortableStockTicker) {
                return stack;
            }
        }
        return null;
    }
}
