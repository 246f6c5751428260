/*
 * Maps component types, and the public input and output ports, to item ids, then totals the items
 * a circuit definition needs. The registration methods return the registry so calls can be
 * chained. The ItemLike overloads resolve the item through the built-in item registry and pass the
 * resulting ResourceLocation to their counterparts. cost reads whatever is registered at the
 * moment it is called, so every entry must be registered before costs are computed.
 */
package com.brabefen.synaxis.foundation.cimulink.game.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public final class CircuitMaterialRegistry {
    /**
     * Recursion may reach depth 16; one more nested level throws instead of recursing further.
     */
    private static final int MAX_NESTED_COST_DEPTH = 16;

    /**
     * Registering the same type again replaces its item.
     */
    private final Map<ComponentTypeId, ResourceLocation> componentItems = new LinkedHashMap<>();
    /**
     * Null means public ports add nothing to costs and are not part of knownItems.
     */
    private ResourceLocation publicInputItem;
    private ResourceLocation publicOutputItem;

    public CircuitMaterialRegistry register(ComponentTypeId type, ItemLike item) {
        if (type == null || item == null) {
            throw new IllegalArgumentException("Circuit material entries cannot be null");
        }
        return register(type, BuiltInRegistries.ITEM.getKey(item.asItem()));
    }

    public CircuitMaterialRegistry register(ComponentTypeId type, ResourceLocation item) {
        if (type == null || item == null) {
            throw new IllegalArgumentException("Circuit material entries cannot be null");
        }
        componentItems.put(type, item);
        return this;
    }

    /**
     * Passing null clears the port item.
     */
    public CircuitMaterialRegistry publicInput(ItemLike item) {
        return publicInput(item == null ? null : BuiltInRegistries.ITEM.getKey(item.asItem()));
    }

    public CircuitMaterialRegistry publicInput(ResourceLocation item) {
        this.publicInputItem = item;
        return this;
    }

    public CircuitMaterialRegistry publicOutput(ItemLike item) {
        return publicOutput(item == null ? null : BuiltInRegistries.ITEM.getKey(item.asItem()));
    }

    public CircuitMaterialRegistry publicOutput(ResourceLocation item) {
        this.publicOutputItem = item;
        return this;
    }

    public Optional<ResourceLocation> itemFor(ComponentTypeId type) {
        return Optional.ofNullable(componentItems.get(type));
    }

    /**
     * Builds a fresh immutable snapshot on each call. Items shared by several entries appear once,
     * and Set.copyOf gives the result no defined order.
     */
    public Set<ResourceLocation> knownItems() {
        Set<ResourceLocation> items = new LinkedHashSet<>(componentItems.values());
        if (publicInputItem != null) {
            items.add(publicInputItem);
        }
        if (publicOutputItem != null) {
            items.add(publicOutputItem);
        }
        return Set.copyOf(items);
    }

    /**
     * Rebuilds the whole set on each call rather than keeping a cached copy.
     */
    public boolean isKnownItem(ResourceLocation item) {
        return item != null && knownItems().contains(item);
    }

    public CircuitCostManifest cost(CircuitDefinition definition) {
        return cost(definition, 0);
    }

    /**
     * Example: public input item P, output item Q, type A mapped to X. Two A nodes plus one nested
     * circuit holding one A and one public input, with the outer circuit having two inputs and one
     * output. The nested call gives X:1, P:1, so the total is X:3, P:3, Q:1.
     */
    private CircuitCostManifest cost(CircuitDefinition definition, int depth) {
        // A nested circuit config that holds a null definition costs nothing.
        if (definition == null) {
            return CircuitCostManifest.empty();
        }
        if (depth > MAX_NESTED_COST_DEPTH) {
            throw new IllegalArgumentException("Nested circuit material cost depth exceeded " + MAX_NESTED_COST_DEPTH);
        }
        Map<ResourceLocation, Integer> counts = new LinkedHashMap<>();
        definition.nodes().forEach(node -> {
            ComponentConfig config = node.config();
            // A nested circuit node adds no item for itself, only the items of its contents.
            if (config instanceof CircuitComponentConfig circuit) {
                cost(circuit.definition(), depth + 1)
                        .itemCounts()
                        .forEach((item, count) -> counts.merge(item, count, Integer::sum));
            } else {
                // Node types with no registered item are skipped silently.
                itemFor(node.type()).ifPresent(item -> counts.merge(item, 1, Integer::sum));
            }
        });
        // Each declared public port counts once per circuit level, so the ports of nested circuits
        // are added through the recursion.
        if (publicInputItem != null) {
            counts.merge(publicInputItem, definition.publicInputs().size(), Integer::sum);
        }
        if (publicOutputItem != null) {
            counts.merge(publicOutputItem, definition.publicOutputs().size(), Integer::sum);
        }
        return new CircuitCostManifest(counts);
    }
}
