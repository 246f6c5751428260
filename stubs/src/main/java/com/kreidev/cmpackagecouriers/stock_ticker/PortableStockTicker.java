// Stand-in for the mod com.kreidev.cmpackagecouriers: com.kreidev.cmpackagecouriers.stock_ticker.PortableStockTicker, a plain placeholder written from this program's callers.
package com.kreidev.cmpackagecouriers.stock_ticker;

public class PortableStockTicker {
}
