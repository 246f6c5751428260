/*
 * Maps component type ids to their types in registration order, and looks them up with get,
 * require or types().
 */
package com.brabefen.synaxis.foundation.cimulink.core.component;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class ComponentRegistry {
    /**
     * LinkedHashMap keeps types() in registration order.
     */
    private final Map<ComponentTypeId, ComponentType> types = new LinkedHashMap<>();

    public ComponentRegistry register(ComponentType type) {
        if (type == null) {
            throw new IllegalArgumentException("Cannot register null component type");
        }
        // putIfAbsent keeps the first type under an id, so a duplicate throws and leaves the
        // registry unchanged; returning this lets register calls chain.
        ComponentType previous = types.putIfAbsent(type.id(), type);
        if (previous != null) {
            throw new IllegalArgumentException("Duplicate component type: " + type.id());
        }
        return this;
    }

    public Optional<ComponentType> get(ComponentTypeId id) {
        return Optional.ofNullable(types.get(id));
    }

    /**
     * Like get, but an unknown id throws IllegalArgumentException instead of returning empty.
     */
    public ComponentType require(ComponentTypeId id) {
        return get(id).orElseThrow(() -> new IllegalArgumentException("Unknown component type: " + id));
    }

    /**
     * Returns the map's values view, not a copy.
     */
    public Collection<ComponentType> types() {
        return types.values();
    }
}
