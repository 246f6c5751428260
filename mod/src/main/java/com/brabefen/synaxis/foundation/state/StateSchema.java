/*
 * Holds the ordered, immutable list of state fields declared for a block entity, together with a
 * positive version number. Fields are declared through Builder.field, configured on the returned
 * StateField.Builder and closed with bind, which hands control back to the schema builder. build
 * then numbers the fields from zero in declaration order. That number is the network id, so
 * lookups by network id, by StateKey and by ResourceLocation all resolve to the same StateField
 * instances.
 */
package com.brabefen.synaxis.foundation.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class StateSchema
{
    /**
     * Shared schema with no fields, at the lowest allowed version.
     */
    private static final StateSchema EMPTY = new StateSchema(1, List.of());

    private final int version;
    private final List<StateField<?>> fields;
    private final Map<StateKey<?>, StateField<?>> fieldsByKey;
    private final Map<ResourceLocation, StateField<?>> fieldsById;

    private StateSchema(int version, List<StateField<?>> fields)
    {
        this.version = version;
        this.fields = List.copyOf(fields);
        Map<StateKey<?>, StateField<?>> byKey = new LinkedHashMap<>();
        Map<ResourceLocation, StateField<?>> byId = new LinkedHashMap<>();
        // The builder rejects duplicate keys and duplicate ids, so neither map loses an entry to
        // an overwrite here.
        for (StateField<?> field : fields)
        {
            byKey.put(field.key(), field);
            byId.put(field.key().id(), field);
        }
        this.fieldsByKey = Collections.unmodifiableMap(byKey);
        this.fieldsById = Collections.unmodifiableMap(byId);
    }

    public static StateSchema empty()
    {
        return EMPTY;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public int version()
    {
        return version;
    }

    public List<StateField<?>> fields()
    {
        return fields;
    }

    public Optional<StateField<?>> field(int networkId)
    {
        // Network ids are list positions, so an id read from the wire outside 0 to size minus one
        // yields empty instead of throwing; with three fields, id 3 is empty.
        if (networkId < 0 || networkId >= fields.size())
        {
            return Optional.empty();
        }
        return Optional.of(fields.get(networkId));
    }

    public Optional<StateField<?>> field(ResourceLocation id)
    {
        return Optional.ofNullable(fieldsById.get(id));
    }

    public <T> Optional<StateField<T>> field(StateKey<T> key)
    {
        return Optional.ofNullable(typed(fieldsByKey.get(key)));
    }

    public <T> StateField<T> require(StateKey<T> key)
    {
        return field(key).orElseThrow(() -> new IllegalArgumentException("Unknown state key " + key.id()));
    }

    @SuppressWarnings("unchecked")
    private static <T> StateField<T> typed(StateField<?> field)
    {
        // The cast holds because fieldsByKey maps each StateKey<T> only to the field built for
        // that same key.
        return (StateField<T>) field;
    }

    public static final class Builder
    {
        private int version = 1;
        private final LinkedHashMap<StateKey<?>, StateField.Builder<?>> fields = new LinkedHashMap<>();

        public Builder version(int version)
        {
            if (version < 1)
            {
                throw new IllegalArgumentException("State schema version must be positive");
            }
            this.version = version;
            return this;
        }

        public <T> StateField.Builder<T> field(StateKey<T> key)
        {
            Objects.requireNonNull(key, "key");
            if (fields.containsKey(key))
            {
                throw new IllegalArgumentException("Duplicate state key " + key.id());
            }
            // Two distinct key records can share an id while differing in codecs or fallback,
            // which the equality check above misses, so ids are compared as well.
            if (fields.keySet().stream().anyMatch(existing -> existing.id().equals(key.id())))
            {
                throw new IllegalArgumentException("Duplicate state key id " + key.id());
            }
            StateField.Builder<T> builder = new StateField.Builder<>(this, key);
            fields.put(key, builder);
            return builder;
        }

        public StateSchema build()
        {
            List<StateField<?>> built = new ArrayList<>(fields.size());
            // Ids follow the insertion order of the LinkedHashMap, so reordering declarations
            // changes the network id of every field after the moved one.
            int networkId = 0;
            for (StateField.Builder<?> builder : fields.values())
            {
                built.add(builder.build(networkId++));
            }
            return new StateSchema(version, built);
        }
    }
}
