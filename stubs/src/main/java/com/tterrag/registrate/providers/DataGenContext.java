// Stand-in for Registrate's com.tterrag.registrate.providers.DataGenContext: a plain replacement written from this program's callers.
package com.tterrag.registrate.providers;

import com.tterrag.registrate.util.nullness.NonNullSupplier;

import net.minecraft.resources.ResourceLocation;

/** What a data generator callback is told about the entry it generates for. */
public final class DataGenContext<R, E extends R> implements NonNullSupplier<E> {
    private final NonNullSupplier<E> entry;
    private final String name;
    private final ResourceLocation id;

    public DataGenContext(NonNullSupplier<E> entry, String name, ResourceLocation id) {
        this.entry = entry;
        this.name = name;
        this.id = id;
    }

    @Override
    public E get() {
        return entry.get();
    }

    public E getEntry() {
        return entry.get();
    }

    public String getName() {
        return name;
    }

    public ResourceLocation getId() {
        return id;
    }
}
