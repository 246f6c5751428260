// Stand-in for Sable's dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.sublevel.storage.holding;

import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelStorage;

/** The holding chunks of a server level, backed by its storage. */
public class SubLevelHoldingChunkMap {
    private final SubLevelStorage storage;

    public SubLevelHoldingChunkMap(SubLevelStorage storage) {
        this.storage = storage;
    }

    public SubLevelStorage getStorage() {
        return storage;
    }
}
