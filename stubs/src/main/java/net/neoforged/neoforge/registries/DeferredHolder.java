// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder: a plain replacement written from this program's callers.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Names a registry entry before it exists. Once the registry event has added the entry, get()
 * hands out the registered object; before that it throws.
 *
 * @param <R> the registry's element type
 * @param <T> the type of this entry
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private volatile R value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    /** The registered object; throws when it has not been registered yet. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        R bound = lookup();
        if (bound == null) {
            throw new IllegalStateException("Trying to access unbound value: " + key);
        }
        return (T) bound;
    }

    @Override
    public R value() {
        return get();
    }

    @Override
    public boolean isBound() {
        return lookup() != null;
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    /** Called when the entry has been registered. */
    void bind(R registered) {
        this.value = registered;
    }

    @SuppressWarnings("unchecked")
    private R lookup() {
        R bound = value;
        if (bound != null) {
            return bound;
        }
        for (ResourceKey<? extends Registry<?>> registryKey : GameRegistries.keys()) {
            if (registryKey.location().equals(key.registry())) {
                Registry<R> registry = (Registry<R>) GameRegistries.find(registryKey);
                R found = registry == null ? null : registry.get(key);
                if (found != null) {
                    value = found;
                }
                return found;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof DeferredHolder<?, ?> other && key.equals(other.key));
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
