// Stand-in for Create Mobile Packages' com.kreidev.cmpackagecouriers.stock_ticker.OpenPortableStockTicker: a plain replacement written from this program's callers.
package com.kreidev.cmpackagecouriers.stock_ticker;

import net.minecraft.server.level.ServerPlayer;

/** Client request to open the portable stock ticker the player carries. */
public class OpenPortableStockTicker {

    /** Opens the ticker the player carries on the server; no screen is opened here. */
    public void handle(ServerPlayer player) {
    }
}
