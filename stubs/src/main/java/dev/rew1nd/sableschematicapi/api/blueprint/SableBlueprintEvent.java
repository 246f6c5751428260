// Stand-in for the Sable schematic API: dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEvent, a plain placeholder written from this program's callers.
package dev.rew1nd.sableschematicapi.api.blueprint;

public interface SableBlueprintEvent {
}
