// Stand-in for Registrate's com.tterrag.registrate.builders.AbstractBuilder: a plain replacement written from this program's callers.
package com.tterrag.registrate.builders;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.providers.DataGenContext;
import com.tterrag.registrate.providers.ProviderType;
import com.tterrag.registrate.providers.RegistrateProvider;
import com.tterrag.registrate.providers.RegistrateTagsProvider;
import com.tterrag.registrate.util.entry.RegistryEntry;
import com.tterrag.registrate.util.nullness.NonNullBiConsumer;
import com.tterrag.registrate.util.nullness.NonNullFunction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Shared part of every builder: name, owner, parent, data generators and the one registration.
 *
 * @param <R> registry type (Block, Item ...)
 * @param <T> built type
 * @param <P> parent returned by build()
 * @param <S> this builder's own type
 * @param <E> entry type returned by register()
 */
public abstract class AbstractBuilder<R, T extends R, P, S extends AbstractBuilder<R, T, P, S, E>, E extends RegistryEntry<T>> {
    private final AbstractRegistrate<?> owner;
    private final P parent;
    private final String name;
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final List<Runnable> pendingData = new ArrayList<>();
    private E entry;

    protected AbstractBuilder(AbstractRegistrate<?> owner, P parent, String name, ResourceKey<? extends Registry<R>> registryKey) {
        this.owner = owner;
        this.parent = parent;
        this.name = name;
        this.registryKey = registryKey;
    }

    public AbstractRegistrate<?> getOwner() {
        return owner;
    }

    public P getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public ResourceLocation getId() {
        return ResourceLocation.fromNamespaceAndPath(owner.getModid(), name);
    }

    public ResourceKey<? extends Registry<R>> getRegistryKey() {
        return registryKey;
    }

    @SuppressWarnings("unchecked")
    protected S self() {
        return (S) this;
    }

    /** Hands this builder to a function, e.g. a shared transform, and returns what it returns. */
    public <X> X transform(NonNullFunction<S, X> func) {
        return func.apply(self());
    }

    /** Adds a data generator for the built object; it runs when data generation runs. */
    public <D extends RegistrateProvider> S setData(ProviderType<D> type, NonNullBiConsumer<DataGenContext<R, T>, D> cons) {
        Runnable add = () -> {
            E registered = entry;
            DataGenContext<R, T> context = new DataGenContext<>(registered::get, name, getId());
            owner.addDataGenerator(type, provider -> cons.accept(context, provider));
        };
        if (entry != null) {
            add.run();
        } else {
            pendingData.add(add);
        }
        return self();
    }

    /** Adds a translation for this entry's description id (block.modid.name, item.modid.name ...). */
    public S lang(String englishName) {
        return setData(ProviderType.LANG, (ctx, provider) -> provider.add(descriptionId(), englishName));
    }

    /** Tags this entry; the membership is written when data generation runs. */
    @SafeVarargs
    public final S tag(TagKey<R>... tags) {
        ProviderType<RegistrateTagsProvider> type = tagProviderType();
        for (TagKey<R> tag : tags) {
            setData(type, (ctx, provider) -> provider.addTag(tag, ctx.getId()));
        }
        return self();
    }

    protected abstract ProviderType<RegistrateTagsProvider> tagProviderType();

    /** Description id prefix: "block", "item", "entity" ... */
    protected abstract String descriptionKind();

    public String descriptionId() {
        return descriptionKind() + "." + owner.getModid() + "." + name.replace('/', '.');
    }

    /** Creates the object; called once, when the registry event for this type arrives. */
    protected abstract T createEntry();

    /** Wraps the registration in the entry type this builder returns. */
    protected abstract E createEntryWrapper(AbstractRegistrate<?> owner, ResourceLocation id);

    /** Hands this entry to the registrate; further calls return the same entry. */
    public E register() {
        if (entry == null) {
            entry = owner.accept(this, createEntryWrapper(owner, getId()));
            for (Runnable data : pendingData) {
                data.run();
            }
            pendingData.clear();
            onRegister(entry);
        }
        return entry;
    }

    protected void onRegister(E entry) {
    }

    public boolean isRegistered() {
        return entry != null;
    }

    /** Registers the entry and returns to the parent builder (or registrate). */
    public P build() {
        register();
        return parent;
    }

    /** Supplier handed to the entry: builds the object from this builder. */
    protected final T build0() {
        return createEntry();
    }
}
