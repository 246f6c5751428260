// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputResult: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.tool.client.input;

/** Whether a mode took the press, and whether the hand swings. */
public record BlueprintToolInputResult(boolean consumed, boolean swingHand) {
    public static final BlueprintToolInputResult PASS = new BlueprintToolInputResult(false, false);

    public static BlueprintToolInputResult consume(boolean swingHand) {
        return new BlueprintToolInputResult(true, swingHand);
    }
}
