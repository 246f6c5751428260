// Stand-in for Sable's dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.sublevel.storage;

/** Why a body left its container: unloaded (saved, may come back) or removed for good. */
public enum SubLevelRemovalReason {
    UNLOADED,
    REMOVED
}
