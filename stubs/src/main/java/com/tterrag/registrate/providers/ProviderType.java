// Stand-in for Registrate's com.tterrag.registrate.providers.ProviderType: a plain replacement written from this program's callers.
package com.tterrag.registrate.providers;

import com.tterrag.registrate.AbstractRegistrate;

import java.util.function.Function;

/** Kind of data provider; creates a fresh provider for one data generation run. */
public final class ProviderType<T extends RegistrateProvider> {
    public static final ProviderType<RegistrateLangProvider> LANG =
            new ProviderType<>("lang", RegistrateLangProvider::new);
    public static final ProviderType<RegistrateBlockstateProvider> BLOCKSTATE =
            new ProviderType<>("blockstate", RegistrateBlockstateProvider::new);
    public static final ProviderType<RegistrateItemModelProvider> ITEM_MODEL =
            new ProviderType<>("item_model", RegistrateItemModelProvider::new);
    public static final ProviderType<RegistrateTagsProvider> BLOCK_TAGS =
            new ProviderType<>("block_tags", owner -> new RegistrateTagsProvider(owner, "block_tags"));
    public static final ProviderType<RegistrateTagsProvider> ITEM_TAGS =
            new ProviderType<>("item_tags", owner -> new RegistrateTagsProvider(owner, "item_tags"));
    public static final ProviderType<RegistrateTagsProvider> ENTITY_TAGS =
            new ProviderType<>("entity_tags", owner -> new RegistrateTagsProvider(owner, "entity_tags"));

    private final String name;
    private final Function<AbstractRegistrate<?>, T> factory;

    private ProviderType(String name, Function<AbstractRegistrate<?>, T> factory) {
        this.name = name;
        this.factory = factory;
    }

    /**
     * Unlike Registrate, which records each provider type under its name, this stub only builds a
     * new type, so two calls with the same name give two distinct types that share no providers.
     */
    public static <T extends RegistrateProvider> ProviderType<T> register(String name, Function<AbstractRegistrate<?>, T> factory) {
        return new ProviderType<>(name, factory);
    }

    public String getName() {
        return name;
    }

    public T create(AbstractRegistrate<?> owner) {
        return factory.apply(owner);
    }

    @Override
    public String toString() {
        return "ProviderType[" + name + "]";
    }
}
