// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: a plain replacement written from this program's callers.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

/** The registries a world (or a connection) knows, by registry key. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new ImmutableRegistryAccess(List.of());

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    Stream<Registry<?>> registries();

    @SuppressWarnings("unchecked")
    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
        return registries().map(r -> (ResourceKey<? extends Registry<?>>) r.key());
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /**
     * Only the list of registries is copied; the registries themselves are not frozen. Minecraft
     * freezes each registry while building the frozen access.
     */
    default Frozen freeze() {
        return new ImmutableRegistryAccess(registries().toList());
    }

    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        // The registries are read once into a list and keyed by each registry's own key(), so ones
        // added to the given registry later are not seen. Minecraft's version looks them up in the
        // given registry on every call.
        return new ImmutableRegistryAccess(registries.stream().map(r -> (Registry<?>) r).toList());
    }

    interface Frozen extends RegistryAccess {
    }

    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            for (Registry<?> registry : registries) {
                this.registries.put(registry.key(), registry);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }

        @Override
        public Stream<Registry<?>> registries() {
            return registries.values().stream();
        }

        @Override
        public Frozen freeze() {
            return this;
        }
    }
}
