// Stand-in for Registrate's com.tterrag.registrate.util.entry.RegistryEntry: a plain replacement written from this program's callers.
package com.tterrag.registrate.util.entry;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.util.nullness.NonNullSupplier;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * One registered object. The object is built from its creator when the registry event for its
 * registry reaches the owning registrate; get() hands it back from then on.
 */
public class RegistryEntry<T> implements NonNullSupplier<T> {
    private final AbstractRegistrate<?> owner;
    private final ResourceKey<? extends Registry<? super T>> registryKey;
    private final ResourceLocation id;
    private final Supplier<? extends T> creator;
    private T value;

    public RegistryEntry(AbstractRegistrate<?> owner, ResourceKey<? extends Registry<? super T>> registryKey,
            ResourceLocation id, Supplier<? extends T> creator) {
        this.owner = owner;
        this.registryKey = registryKey;
        this.id = id;
        this.creator = creator;
    }

    /** Builds the object once; later calls return the same instance. Called by the registrate at registration. */
    public synchronized T create() {
        if (value == null) {
            value = Objects.requireNonNull(creator.get(), () -> "Factory for " + id + " returned null");
        }
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }

    @Override
    public T get() {
        T result = value;
        if (result == null) {
            throw new IllegalStateException("Registry entry " + id + " (" + registryKey + ") is not registered yet");
        }
        return result;
    }

    public ResourceLocation getId() {
        return id;
    }

    public ResourceKey<? extends Registry<? super T>> getRegistryKey() {
        return registryKey;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ResourceKey<T> getKey() {
        return (ResourceKey<T>) ResourceKey.create((ResourceKey) registryKey, id);
    }

    public AbstractRegistrate<?> getOwner() {
        return owner;
    }

    public boolean is(Object other) {
        return value != null && value == other;
    }

    @Override
    public String toString() {
        return "RegistryEntry[" + id + "]";
    }
}
