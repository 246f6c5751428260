// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelStorage, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.sublevel.storage.serialization;

public class SubLevelStorage {
}
