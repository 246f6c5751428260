// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.honeywelder.client.HoneyWelderInputResult: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.honeywelder.client;

/** Whether a client consumer took the press, and whether the hand swings. */
public record HoneyWelderInputResult(boolean consumed, boolean swingHand) {
    public static final HoneyWelderInputResult PASS = new HoneyWelderInputResult(false, false);

    public static HoneyWelderInputResult consume(boolean swingHand) {
        return new HoneyWelderInputResult(true, swingHand);
    }
}
