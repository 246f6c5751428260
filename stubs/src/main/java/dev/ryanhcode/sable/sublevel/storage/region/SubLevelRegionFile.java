// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.region.SubLevelRegionFile, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.sublevel.storage.region;

public class SubLevelRegionFile {
}
