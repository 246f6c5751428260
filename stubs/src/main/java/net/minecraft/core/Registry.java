// Stand-in for Minecraft's net.minecraft.core.Registry: a plain replacement written from this program's callers.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(T value);

    T byId(int id);

    T get(ResourceLocation location);

    T get(ResourceKey<T> key);

    default Optional<T> getOptional(ResourceLocation location) {
        return Optional.ofNullable(get(location));
    }

    default Optional<T> getOptional(ResourceKey<T> key) {
        return Optional.ofNullable(get(key));
    }

    default T getOrThrow(ResourceKey<T> key) {
        T value = get(key);
        if (value == null) {
            throw new IllegalStateException("Missing key in " + key() + ": " + key);
        }
        return value;
    }

    boolean containsKey(ResourceLocation location);

    boolean containsKey(ResourceKey<T> key);

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Set<ResourceKey<T>> registryKeySet();

    int size();

    default Stream<T> stream() {
        return entrySet().stream().map(Map.Entry::getValue);
    }

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    default Optional<Holder.Reference<T>> getHolder(ResourceLocation location) {
        return getHolder(ResourceKey.create(key(), location));
    }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    Holder<T> wrapAsHolder(T value);

    Stream<Holder.Reference<T>> holders();

    HolderLookup.RegistryLookup<T> asLookup();

    /** Reads and writes an element as its id; an id not in this registry is an error. */
    default Codec<T> byNameCodec() {
        // Reads the id straight through get and writes whatever getKey returns; Minecraft's codec
        // goes through reference holders, carries each entry's lifecycle and gives an error when
        // asked to write a value that is not registered.
        return ResourceLocation.CODEC.comapFlatMap(id -> {
            T value = get(id);
            return value != null ? DataResult.success(value) : DataResult.error(() -> "Unknown element of " + key().location() + ": " + id);
        }, this::getKey);
    }

    /** Adds {@code value} under {@code key}; used by the register helpers below. */
    Holder.Reference<T> registerValue(ResourceKey<T> key, T value);

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation location, T value) {
        return register(registry, ResourceKey.create(registry.key(), location), value);
    }

    static <V, T extends V> T register(Registry<V> registry, String name, T value) {
        return register(registry, ResourceLocation.parse(name), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        // Minecraft's helper casts the registry to WritableRegistry and registers with built-in
        // registration info; here it goes through this stub's registerValue.
        registry.registerValue(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation location, T value) {
        return registry.registerValue(ResourceKey.create(registry.key(), location), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.registerValue(key, value);
    }
}
