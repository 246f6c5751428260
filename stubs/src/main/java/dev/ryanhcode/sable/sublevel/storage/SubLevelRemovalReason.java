// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.sublevel.storage;

public class SubLevelRemovalReason {
}
