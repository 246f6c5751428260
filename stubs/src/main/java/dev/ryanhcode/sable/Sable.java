// Stand-in for Sable's dev.ryanhcode.sable.Sable: a plain replacement written from this program's callers.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.SubLevelHelper;

/** Sable's entry point: its id and the shared helper. */
public final class Sable {
    public static final String MOD_ID = "sable";
    public static final SubLevelHelper HELPER = new SubLevelHelper();

    private Sable() {
    }
}
