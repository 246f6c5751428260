// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.honeywelder.client.HoneyWelderInputIntent: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.honeywelder.client;

/** The press a honey welder passes to its client consumer. */
public enum HoneyWelderInputIntent {
    ATTACK,
    USE
}
