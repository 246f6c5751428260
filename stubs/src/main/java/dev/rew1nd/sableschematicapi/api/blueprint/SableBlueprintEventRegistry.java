// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEventRegistry: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The blueprint events by id, in registration order. A second event with the same id replaces the first. */
public final class SableBlueprintEventRegistry {
    private static final Map<ResourceLocation, SableBlueprintEvent> EVENTS = new LinkedHashMap<>();

    private SableBlueprintEventRegistry() {
    }

    public static synchronized void register(SableBlueprintEvent event) {
        EVENTS.put(event.id(), event);
    }

    public static synchronized Optional<SableBlueprintEvent> get(ResourceLocation id) {
        return Optional.ofNullable(EVENTS.get(id));
    }

    public static synchronized List<SableBlueprintEvent> all() {
        return List.copyOf(EVENTS.values());
    }
}
