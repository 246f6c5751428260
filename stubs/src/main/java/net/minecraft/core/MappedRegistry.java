// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: a plain replacement written from this program's callers.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry held in memory: elements by key, by id (registration order) and by identity. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> registerValue(ResourceKey<T> elementKey, T value) {
        // Registration is accepted at any time, and a null value is not rejected but leaves the
        // reference unbound. Minecraft's MappedRegistry throws once the registry is frozen and on
        // a null value.
        if (byKey.containsKey(elementKey) && byKey.get(elementKey).isBound()) {
            throw new IllegalStateException("Adding duplicate key '" + elementKey + "' to registry " + key);
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key);
        }
        Holder.Reference<T> ref = byKey.computeIfAbsent(elementKey, k -> new Holder.Reference<>(k, null));
        ref.bindValue(value);
        byLocation.put(elementKey.location(), ref);
        byValue.put(value, ref);
        ids.put(value, byId.size());
        byId.add(ref);
        return ref;
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }

    @Override
    public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public synchronized int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    @Override
    public synchronized T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    @Override
    public synchronized T get(ResourceLocation location) {
        Holder.Reference<T> ref = location == null ? null : byLocation.get(location);
        return ref == null || !ref.isBound() ? null : ref.value();
    }

    @Override
    public synchronized T get(ResourceKey<T> elementKey) {
        Holder.Reference<T> ref = elementKey == null ? null : byKey.get(elementKey);
        return ref == null || !ref.isBound() ? null : ref.value();
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation location) {
        return byLocation.containsKey(location);
    }

    @Override
    public synchronized boolean containsKey(ResourceKey<T> elementKey) {
        return byKey.containsKey(elementKey);
    }

    @Override
    public synchronized Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byLocation.keySet()));
    }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> map = new LinkedHashMap<>();
        for (Holder.Reference<T> ref : byId) {
            map.put(ref.key(), ref.value());
        }
        return Collections.unmodifiableSet(map.entrySet());
    }

    @Override
    public synchronized Set<ResourceKey<T>> registryKeySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byKey.keySet()));
    }

    @Override
    public synchronized int size() {
        return byId.size();
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> getHolder(ResourceKey<T> elementKey) {
        return Optional.ofNullable(byKey.get(elementKey));
    }

    @Override
    public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public synchronized Stream<Holder.Reference<T>> holders() {
        return new ArrayList<>(byId).stream();
    }

    @Override
    public Iterator<T> iterator() {
        return holders().map(Holder.Reference::value).collect(Collectors.toList()).iterator();
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return self.key;
            }

            @Override
            public Stream<Holder.Reference<T>> listElements() {
                return self.holders();
            }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> elementKey) {
                return self.getHolder(elementKey);
            }
        };
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
