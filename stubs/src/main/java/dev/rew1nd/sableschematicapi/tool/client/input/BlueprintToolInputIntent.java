// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputIntent: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.tool.client.input;

/** The press the blueprint tool passes to its mode. */
public enum BlueprintToolInputIntent {
    ATTACK,
    SHIFT_ATTACK,
    USE,
    SHIFT_USE;

    public static BlueprintToolInputIntent of(boolean attack, boolean shift) {
        if (attack) {
            return shift ? SHIFT_ATTACK : ATTACK;
        }
        return shift ? SHIFT_USE : USE;
    }
}
