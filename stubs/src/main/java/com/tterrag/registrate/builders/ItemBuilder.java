// Stand-in for Registrate's com.tterrag.registrate.builders.ItemBuilder: a plain replacement written from this program's callers.
package com.tterrag.registrate.builders;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.providers.DataGenContext;
import com.tterrag.registrate.providers.ProviderType;
import com.tterrag.registrate.providers.RegistrateItemModelProvider;
import com.tterrag.registrate.providers.RegistrateTagsProvider;
import com.tterrag.registrate.util.entry.ItemEntry;
import com.tterrag.registrate.util.nullness.NonNullBiConsumer;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import com.tterrag.registrate.util.nullness.NonNullUnaryOperator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemBuilder<T extends Item, P> extends AbstractBuilder<Item, T, P, ItemBuilder<T, P>, ItemEntry<T>> {
    private final NonNullFunction<Item.Properties, T> factory;
    private final List<NonNullUnaryOperator<Item.Properties>> propertyOps = new ArrayList<>();
    private boolean inCreativeTab = true;

    /**
     * Unlike Registrate's ItemBuilder.create, which also adds a default item model and lang entry,
     * this constructor adds neither, so an item gets a model only through model(...).
     */
    public ItemBuilder(AbstractRegistrate<?> owner, P parent, String name, NonNullFunction<Item.Properties, T> factory) {
        super(owner, parent, name, Registries.ITEM);
        this.factory = factory;
    }

    public ItemBuilder<T, P> properties(NonNullUnaryOperator<Item.Properties> op) {
        propertyOps.add(op);
        return this;
    }

    public ItemBuilder<T, P> model(NonNullBiConsumer<DataGenContext<Item, T>, RegistrateItemModelProvider> cons) {
        return setData(ProviderType.ITEM_MODEL, cons);
    }

    /** Keeps this item out of the registrate's current creative tab. */
    public ItemBuilder<T, P> removeTab() {
        inCreativeTab = false;
        return this;
    }

    @Override
    protected void onRegister(ItemEntry<T> entry) {
        if (inCreativeTab) {
            getOwner().addToCurrentTab(entry);
        }
    }

    @Override
    protected T createEntry() {
        Item.Properties properties = new Item.Properties();
        for (NonNullUnaryOperator<Item.Properties> op : propertyOps) {
            properties = op.apply(properties);
        }
        T item = factory.apply(properties);
        item.setDescriptionId(descriptionId());
        return item;
    }

    @Override
    protected ItemEntry<T> createEntryWrapper(AbstractRegistrate<?> owner, ResourceLocation id) {
        return new ItemEntry<>(owner, Registries.ITEM, id, this::build0);
    }

    @Override
    protected ProviderType<RegistrateTagsProvider> tagProviderType() {
        return ProviderType.ITEM_TAGS;
    }

    @Override
    protected String descriptionKind() {
        // A block's item shares the block's description id.
        return getParent() instanceof BlockBuilder<?, ?> ? "block" : "item";
    }
}
