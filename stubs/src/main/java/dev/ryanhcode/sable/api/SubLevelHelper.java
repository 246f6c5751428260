// Stand-in for Sable: dev.ryanhcode.sable.api.SubLevelHelper, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.api;

public class SubLevelHelper {
}
