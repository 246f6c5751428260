// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.sublevel.storage.holding;

public class SubLevelHoldingChunk {
}
