// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.honeywelder.HoneyWelderCancelReason: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.honeywelder;

/** Why a honey welder operation ended early. */
public enum HoneyWelderCancelReason {
    USER,
    TOOL_CHANGED,
    OUT_OF_FUEL,
    DISCONNECTED,
    REPLACED
}
