// Stand-in for Sable's dev.ryanhcode.sable.sublevel.storage.holding.SavedSubLevelPointer: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.sublevel.storage.holding;

import java.util.UUID;

/** Points at one stored body of a holding chunk. */
public record SavedSubLevelPointer(UUID uuid) {
}
