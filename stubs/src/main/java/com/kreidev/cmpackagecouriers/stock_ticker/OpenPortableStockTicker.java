// Stand-in for Create Mobile Packages' com.kreidev.cmpackagecouriers.stock_ticker.OpenPortableStockTicker: a plain replacement written from this program's callers.
package com.kreidev.cmpackagecouriers.stock_ticker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Client request to open the portable stock ticker the player carries. */
public class OpenPortableStockTicker {

    /** Finds the ticker the player carries; returns it (null when none). No screen is opened here. */
    public ItemStack handle(ServerPlayer player) {
        return PortableStockTicker.find(player.getInventory());
    }
}
