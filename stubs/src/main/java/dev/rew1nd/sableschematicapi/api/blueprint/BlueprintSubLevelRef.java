// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSubLevelRef: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.UUID;

/** A sub-level of a blueprint: its id in the blueprint and the id of the body it was saved from. */
public record BlueprintSubLevelRef(int subLevelId, UUID sourceUuid) {
}
