// Stand-in for Registrate's com.tterrag.registrate.builders.BlockBuilder: a plain replacement written from this program's callers.
package com.tterrag.registrate.builders;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.providers.DataGenContext;
import com.tterrag.registrate.providers.ProviderType;
import com.tterrag.registrate.providers.RegistrateBlockstateProvider;
import com.tterrag.registrate.providers.RegistrateTagsProvider;
import com.tterrag.registrate.util.entry.BlockEntry;
import com.tterrag.registrate.util.nullness.NonNullBiConsumer;
import com.tterrag.registrate.util.nullness.NonNullBiFunction;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import com.tterrag.registrate.util.nullness.NonNullSupplier;
import com.tterrag.registrate.util.nullness.NonNullUnaryOperator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BlockBuilder<T extends Block, P> extends AbstractBuilder<Block, T, P, BlockBuilder<T, P>, BlockEntry<T>> {
    private final NonNullFunction<BlockBehaviour.Properties, T> factory;
    private NonNullSupplier<BlockBehaviour.Properties> initialProperties = BlockBehaviour.Properties::of;
    private final List<NonNullUnaryOperator<BlockBehaviour.Properties>> propertyOps = new ArrayList<>();
    private ItemBuilder<?, BlockBuilder<T, P>> itemBuilder;

    /**
     * Unlike Registrate's BlockBuilder.create, which also adds a default blockstate, loot table
     * and lang entry, this constructor adds no data generators, so a block gets a blockstate only
     * through blockstate(...).
     */
    public BlockBuilder(AbstractRegistrate<?> owner, P parent, String name, NonNullFunction<BlockBehaviour.Properties, T> factory) {
        super(owner, parent, name, Registries.BLOCK);
        this.factory = factory;
    }

    /** Starting properties; the property operations below are applied on top of them. */
    public BlockBuilder<T, P> initialProperties(NonNullSupplier<BlockBehaviour.Properties> properties) {
        this.initialProperties = properties;
        return this;
    }

    public BlockBuilder<T, P> properties(NonNullUnaryOperator<BlockBehaviour.Properties> op) {
        propertyOps.add(op);
        return this;
    }

    public BlockBuilder<T, P> blockstate(NonNullBiConsumer<DataGenContext<Block, T>, RegistrateBlockstateProvider> cons) {
        return setData(ProviderType.BLOCKSTATE, cons);
    }

    /** A plain BlockItem for this block. */
    public ItemBuilder<BlockItem, BlockBuilder<T, P>> item() {
        return item(BlockItem::new);
    }

    /** An item for this block, made by the given factory from the block and item properties. */
    public <I extends Item> ItemBuilder<I, BlockBuilder<T, P>> item(NonNullBiFunction<? super T, Item.Properties, ? extends I> factory) {
        BlockBuilder<T, P> self = this;
        ItemBuilder<I, BlockBuilder<T, P>> builder = new ItemBuilder<>(getOwner(), self, getName(),
                properties -> factory.apply(blockEntry().get(), properties));
        this.itemBuilder = builder;
        return builder;
    }

    /** Registers a plain BlockItem and returns to this builder. */
    public BlockBuilder<T, P> simpleItem() {
        return item().build();
    }

    private BlockEntry<T> blockEntry() {
        return register();
    }

    @Override
    public BlockEntry<T> register() {
        BlockEntry<T> entry = super.register();
        if (itemBuilder != null && !itemBuilder.isRegistered()) {
            itemBuilder.register();
        }
        return entry;
    }

    @Override
    protected T createEntry() {
        BlockBehaviour.Properties properties = initialProperties.get();
        for (NonNullUnaryOperator<BlockBehaviour.Properties> op : propertyOps) {
            properties = op.apply(properties);
        }
        T block = factory.apply(properties);
        block.setDescriptionId(descriptionId());
        return block;
    }

    @Override
    protected BlockEntry<T> createEntryWrapper(AbstractRegistrate<?> owner, ResourceLocation id) {
        return new BlockEntry<>(owner, Registries.BLOCK, id, this::build0);
    }

    @Override
    protected ProviderType<RegistrateTagsProvider> tagProviderType() {
        return ProviderType.BLOCK_TAGS;
    }

    @Override
    protected String descriptionKind() {
        return "block";
    }
}
