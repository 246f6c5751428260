// Stand-in for Registrate's com.tterrag.registrate.AbstractRegistrate: a plain replacement written from this program's callers.
package com.tterrag.registrate;

import com.tterrag.registrate.builders.AbstractBuilder;
import com.tterrag.registrate.builders.BlockBuilder;
import com.tterrag.registrate.builders.BlockEntityBuilder;
import com.tterrag.registrate.builders.EntityBuilder;
import com.tterrag.registrate.builders.ItemBuilder;
import com.tterrag.registrate.providers.ProviderType;
import com.tterrag.registrate.providers.RegistrateDataWriter;
import com.tterrag.registrate.providers.RegistrateProvider;
import com.tterrag.registrate.util.entry.BlockEntityEntry;
import com.tterrag.registrate.util.entry.EntityEntry;
import com.tterrag.registrate.util.entry.RegistryEntry;
import com.tterrag.registrate.util.nullness.NonNullConsumer;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import com.tterrag.registrate.util.nullness.NonNullSupplier;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Registry;
import net.minecraft.data.DataGenerator;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.data.event.GatherDataEvent;
import net.neoforged.neoforge.registries.GameRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Holds every entry a mod declares through builders, registers them when the registry events
 * arrive, records the creative tab of each item and runs the data generators when data is
 * generated.
 */
public abstract class AbstractRegistrate<S extends AbstractRegistrate<S>> {
    private final String modid;
    /** Registry key to (name to entry), each in declaration order. */
    private final Map<ResourceKey<? extends Registry<?>>, Map<String, RegistryEntry<?>>> entries = new LinkedHashMap<>();
    private final Map<ProviderType<?>, List<NonNullConsumer<? extends RegistrateProvider>>> dataGenerators = new LinkedHashMap<>();
    private final Map<Object, List<RegistryEntry<? extends Item>>> tabContents = new LinkedHashMap<>();
    private final Map<BlockEntityEntry<?>, NonNullSupplier<?>> blockEntityRenderers = new LinkedHashMap<>();
    private final Map<EntityEntry<?>, NonNullSupplier<?>> entityRenderers = new LinkedHashMap<>();
    private final Map<ProviderType<?>, RegistrateProvider> lastGenerated = new LinkedHashMap<>();
    private Object currentTab;

    protected AbstractRegistrate(String modid) {
        this.modid = modid;
    }

    public String getModid() {
        return modid;
    }

    @SuppressWarnings("unchecked")
    protected S self() {
        return (S) this;
    }

    // ---- builders --------------------------------------------------------------------------

    public <T extends Block> BlockBuilder<T, S> block(String name, NonNullFunction<BlockBehaviour.Properties, T> factory) {
        return new BlockBuilder<>(this, self(), name, factory);
    }

    public <T extends Item> ItemBuilder<T, S> item(String name, NonNullFunction<Item.Properties, T> factory) {
        return new ItemBuilder<>(this, self(), name, factory);
    }

    public <T extends BlockEntity> BlockEntityBuilder<T, S> blockEntity(String name, BlockEntityBuilder.BlockEntityFactory<T> factory) {
        return new BlockEntityBuilder<>(this, self(), name, factory);
    }

    public <T extends Entity> EntityBuilder<T, S> entity(String name, EntityBuilder.EntityFactory<T> factory, MobCategory category) {
        return new EntityBuilder<>(this, self(), name, factory, category);
    }

    // ---- entries ---------------------------------------------------------------------------

    /** Called by a builder's register(): files the entry under its registry and name. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <R, T extends R, E extends RegistryEntry<T>> E accept(AbstractBuilder<R, T, ?, ?, E> builder, E entry) {
        Map<String, RegistryEntry<?>> byName = entries.computeIfAbsent(builder.getRegistryKey(), k -> new LinkedHashMap<>());
        if (byName.containsKey(builder.getName())) {
            throw new IllegalArgumentException("Duplicate registration " + builder.getId() + " in " + builder.getRegistryKey());
        }
        byName.put(builder.getName(), entry);
        // Makes sure the game has a registry of this kind, so its RegisterEvent is posted.
        GameRegistries.get((ResourceKey) builder.getRegistryKey());
        return entry;
    }

    /** Every entry declared for that registry, in declaration order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <R> Collection<RegistryEntry<R>> getAll(ResourceKey<? extends Registry<R>> registryKey) {
        Map<String, RegistryEntry<?>> byName = entries.get(registryKey);
        if (byName == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableCollection((Collection) new ArrayList<>(byName.values()));
    }

    @SuppressWarnings("unchecked")
    public <R, T extends R> RegistryEntry<T> get(String name, ResourceKey<? extends Registry<R>> registryKey) {
        Map<String, RegistryEntry<?>> byName = entries.get(registryKey);
        RegistryEntry<?> entry = byName == null ? null : byName.get(name);
        if (entry == null) {
            throw new IllegalArgumentException("Unknown registration " + name + " in " + registryKey);
        }
        return (RegistryEntry<T>) entry;
    }

    /**
     * Builds and hands over every entry of one registry: sink receives (id, object). The
     * registry event listener calls this with the event's registry key.
     */
    public void registerAll(ResourceKey<? extends Registry<?>> registryKey, BiConsumer<ResourceLocation, Object> sink) {
        Map<String, RegistryEntry<?>> byName = entries.get(registryKey);
        if (byName == null) {
            return;
        }
        for (RegistryEntry<?> entry : new ArrayList<>(byName.values())) {
            sink.accept(entry.getId(), entry.create());
        }
    }

    /** Registry keys that have entries, in the order they were first used. */
    public Collection<ResourceKey<? extends Registry<?>>> getRegistryKeys() {
        return Collections.unmodifiableCollection(new ArrayList<>(entries.keySet()));
    }

    // ---- creative tabs ---------------------------------------------------------------------

    /**
     * Items declared from now on are recorded under this tab. The tab is a holder (or key) compared
     * with equals, e.g. a DeferredHolder or a ResourceKey.
     */
    public S setCreativeTab(Object tab) {
        this.currentTab = tab;
        return self();
    }

    public S defaultCreativeTab(Object tab) {
        return setCreativeTab(tab);
    }

    public Object getCurrentTab() {
        return currentTab;
    }

    /** Called when an item entry is registered. */
    public void addToCurrentTab(RegistryEntry<? extends Item> item) {
        if (currentTab != null) {
            tabContents.computeIfAbsent(currentTab, k -> new ArrayList<>()).add(item);
        }
    }

    /** Item entries filed under a tab, in declaration order. */
    public List<RegistryEntry<? extends Item>> getTabContents(Object tab) {
        List<RegistryEntry<? extends Item>> items = tabContents.get(tab);
        return items == null ? List.of() : Collections.unmodifiableList(items);
    }

    public Map<Object, List<RegistryEntry<? extends Item>>> getAllTabContents() {
        return Collections.unmodifiableMap(tabContents);
    }

    // ---- renderers -------------------------------------------------------------------------

    public <T extends BlockEntity> void addBlockEntityRenderer(BlockEntityEntry<T> entry,
            NonNullSupplier<NonNullFunction<BlockEntityRendererProvider.Context, BlockEntityRenderer<? super T>>> renderer) {
        blockEntityRenderers.put(entry, renderer);
    }

    public Map<BlockEntityEntry<?>, NonNullSupplier<?>> getBlockEntityRenderers() {
        return Collections.unmodifiableMap(blockEntityRenderers);
    }

    public <T extends Entity> void addEntityRenderer(EntityEntry<T> entry,
            NonNullSupplier<NonNullFunction<EntityRendererProvider.Context, EntityRenderer<? super T>>> renderer) {
        entityRenderers.put(entry, renderer);
    }

    /** Hands the renderer of each entity and block entity that has one to the client's RegisterRenderers event. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        entityRenderers.forEach((entry, renderer) -> {
            NonNullFunction factory = (NonNullFunction) renderer.get();
            event.registerEntityRenderer((EntityType) entry.get(), context -> (EntityRenderer) factory.apply(context));
        });
        blockEntityRenderers.forEach((entry, renderer) -> {
            NonNullFunction factory = (NonNullFunction) renderer.get();
            event.registerBlockEntityRenderer((BlockEntityType) entry.get(), context -> (BlockEntityRenderer) factory.apply(context));
        });
    }

    // ---- data generation -------------------------------------------------------------------

    public <T extends RegistrateProvider> S addDataGenerator(ProviderType<T> type, NonNullConsumer<? extends T> cons) {
        dataGenerators.computeIfAbsent(type, k -> new ArrayList<>()).add(cons);
        return self();
    }

    /** Runs every generator added for that type on a fresh provider and returns the filled provider. */
    @SuppressWarnings("unchecked")
    public <T extends RegistrateProvider> T runDataGenerators(ProviderType<T> type) {
        T provider = type.create(this);
        List<NonNullConsumer<? extends RegistrateProvider>> list = dataGenerators.get(type);
        if (list != null) {
            for (NonNullConsumer<? extends RegistrateProvider> cons : new ArrayList<>(list)) {
                ((NonNullConsumer<T>) cons).accept(provider);
            }
        }
        return provider;
    }

    /** Provider types that have at least one generator. */
    public Collection<ProviderType<?>> getDataGeneratorTypes() {
        return Collections.unmodifiableCollection(new ArrayList<>(dataGenerators.keySet()));
    }

    /** Runs the generators of every provider type; the providers hold the generated data. */
    public Map<ProviderType<?>, RegistrateProvider> runAllDataGenerators() {
        Map<ProviderType<?>, RegistrateProvider> out = new LinkedHashMap<>();
        for (ProviderType<?> type : getDataGeneratorTypes()) {
            out.put(type, runDataGenerators(type));
        }
        lastGenerated.clear();
        lastGenerated.putAll(out);
        return out;
    }

    // ---- event wiring ----------------------------------------------------------------------

    /**
     * Hooks this registrate to a mod bus: each RegisterEvent gets this registrate's entries for
     * that registry, and the client's RegisterRenderers event gets the entity and block entity
     * renderers. Creative tabs get nothing from here: the tab of each item is only recorded
     * (getTabContents), and the mod fills its tabs itself.
     */
    public S registerEventListeners(IEventBus bus) {
        bus.addListener(RegisterEvent.class, this::onRegister);
        bus.addListener(EntityRenderersEvent.RegisterRenderers.class, this::onRegisterRenderers);
        bus.addListener(GatherDataEvent.class, this::onGatherData);
        return self();
    }

    /**
     * Data generation is announced on the mod bus by NeoForge's GatherDataEvent: each such event runs every
     * data generator and writes the results under the event's output folder when it has one.
     */
    protected void onGatherData(GatherDataEvent event) {
        Map<ProviderType<?>, RegistrateProvider> generated = runAllDataGenerators();
        DataGenerator generator = event.getGenerator();
        if (generator != null) {
            RegistrateDataWriter.writeAll(generator.getPackOutput().getOutputFolder(), modid, generated);
        }
    }

    /** Runs every data generator and writes the results as pack files under root. */
    public Map<ProviderType<?>, RegistrateProvider> writeGeneratedData(Path root) {
        Map<ProviderType<?>, RegistrateProvider> generated = runAllDataGenerators();
        RegistrateDataWriter.writeAll(root, modid, generated);
        return generated;
    }

    /** What the last data generation run produced, by provider type (empty before any run). */
    public Map<ProviderType<?>, RegistrateProvider> getLastGeneratedData() {
        return Collections.unmodifiableMap(lastGenerated);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void onRegister(RegisterEvent event) {
        ResourceKey registryKey = event.getRegistryKey();
        registerAll(registryKey, (id, value) -> event.register(registryKey, id, () -> value));
    }

    /** Supplier view used where an entry is needed before registration. */
    public static <T> Supplier<T> supplier(RegistryEntry<T> entry) {
        return entry::get;
    }
}
