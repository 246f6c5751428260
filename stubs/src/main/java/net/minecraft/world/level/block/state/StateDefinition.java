// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: a plain replacement written from this program's callers.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/** The properties of an owner and every state (combination of values) it can take. */
public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final List<S> states;

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        // Properties stay in the order they were added, unlike Minecraft, which sorts them by
        // name. So the order of getPossibleStates, and any ids taken from that order, can differ
        // from the game's, although any() still picks each property's first value.
        Map<String, Property<?>> byName = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            byName.put(property.getName(), property);
        }
        this.propertiesByName = java.util.Collections.unmodifiableMap(byName);

        // Every combination of values, first property varying slowest.
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> partial : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> map = new LinkedHashMap<>(partial);
                    map.put(property, value);
                    next.add(map);
                }
            }
            combinations = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();
        List<S> all = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> values : combinations) {
            S state = factory.create(owner, values);
            byValues.put(values, state);
            all.add(state);
        }
        for (S state : all) {
            Map<Property<?>, Map<Comparable<?>, S>> neighbours = new HashMap<>();
            for (Property<?> property : properties) {
                Map<Comparable<?>, S> forProperty = new HashMap<>();
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> key = new LinkedHashMap<>(state.getValues());
                    key.put(property, value);
                    forProperty.put(value, byValues.get(key));
                }
                neighbours.put(property, forProperty);
            }
            state.setNeighbours(neighbours);
        }
        this.states = List.copyOf(all);
    }

    public O getOwner() {
        return owner;
    }

    public List<S> getPossibleStates() {
        return states;
    }

    /** The state with every property at its first possible value. */
    public S any() {
        return states.get(0);
    }

    public Collection<Property<?>> getProperties() {
        return propertiesByName.values();
    }

    public Property<?> getProperty(String name) {
        return propertiesByName.get(name);
    }

    @FunctionalInterface
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... toAdd) {
            for (Property<?> property : toAdd) {
                // Only a repeated name is rejected here. Minecraft's builder also checks the
                // format of the property and value names, and it requires that a property has more
                // than one possible value.
                if (properties.containsKey(property.getName())) {
                    throw new IllegalArgumentException(owner + " has the property " + property.getName() + " twice");
                }
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, new ArrayList<>(properties.values()), factory);
        }
    }
}
