// Stand-in for Minecraft's net.minecraft.core.HolderLookup: a plain replacement written from this program's callers.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();

    default Stream<ResourceKey<T>> listElementIds() {
        return listElements().map(Holder.Reference::key);
    }

    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    interface Provider extends HolderGetter.Provider {
        Stream<ResourceKey<? extends Registry<?>>> listRegistries();

        @Override
        <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey);

        default <V> net.minecraft.resources.RegistryOps<V> createSerializationContext(com.mojang.serialization.DynamicOps<V> ops) {
            return net.minecraft.resources.RegistryOps.create(ops, this);
        }

        @Override
        default <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
            return this.<T>lookup(registryKey)
                    .orElseThrow(() -> new IllegalStateException("Registry " + registryKey.location() + " not found"));
        }

        /** A provider over the given registries. */
        static Provider create(Stream<? extends RegistryLookup<?>> lookups) {
            // If two lookups share one registry key, the first in the list wins in lookup.
            // Minecraft collects them into an unmodifiable map, which throws on such a duplicate.
            List<? extends RegistryLookup<?>> list = lookups.toList();
            return new Provider() {
                @Override
                public Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
                    return list.stream().map(l -> l.key());
                }

                @Override
                @SuppressWarnings("unchecked")
                public <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
                    for (RegistryLookup<?> l : list) {
                        if (l.key().equals(registryKey)) {
                            return Optional.of((RegistryLookup<T>) l);
                        }
                    }
                    return Optional.empty();
                }
            };
        }
    }
}
