// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.honeywelder.HoneyWelderStartResult: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.honeywelder;

import org.jetbrains.annotations.Nullable;

/** A consumer's answer to a start request: accepted, or rejected with a reason key. */
public record HoneyWelderStartResult(boolean accepted, @Nullable String reason) {
    private static final HoneyWelderStartResult ACCEPT = new HoneyWelderStartResult(true, null);

    public static HoneyWelderStartResult accept() {
        return ACCEPT;
    }

    public static HoneyWelderStartResult reject(String reason) {
        return new HoneyWelderStartResult(false, reason);
    }
}
