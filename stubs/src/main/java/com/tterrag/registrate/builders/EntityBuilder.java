// Stand-in for Registrate's com.tterrag.registrate.builders.EntityBuilder: a plain replacement written from this program's callers.
package com.tterrag.registrate.builders;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.providers.ProviderType;
import com.tterrag.registrate.providers.RegistrateLangProvider;
import com.tterrag.registrate.providers.RegistrateTagsProvider;
import com.tterrag.registrate.util.entry.EntityEntry;
import com.tterrag.registrate.util.nullness.NonNullConsumer;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import com.tterrag.registrate.util.nullness.NonNullSupplier;

import dev.engine_room.flywheel.lib.visualization.SimpleEntityVisualizer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class EntityBuilder<T extends Entity, P>
        extends AbstractBuilder<EntityType<?>, EntityType<T>, P, EntityBuilder<T, P>, EntityEntry<T>> {
    /**
     * Makes an entity of the registered type. The type parameter is given as a wildcard so that a
     * constructor reference (even one of several constructors) fixes T.
     */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<?> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final List<NonNullConsumer<EntityType.Builder<T>>> propertyOps = new ArrayList<>();
    private NonNullSupplier<NonNullFunction<EntityRendererProvider.Context, EntityRenderer<? super T>>> renderer;
    private NonNullSupplier<SimpleEntityVisualizer.Factory<T>> visualFactory;

    public EntityBuilder(AbstractRegistrate<?> owner, P parent, String name, EntityFactory<T> factory, MobCategory category) {
        super(owner, parent, name, Registries.ENTITY_TYPE);
        this.factory = factory;
        this.category = category;
    }

    public EntityBuilder<T, P> properties(NonNullConsumer<EntityType.Builder<T>> op) {
        propertyOps.add(op);
        return this;
    }

    /** Renderer factory (from the renderer provider context); registered on the client, never drawn here. */
    public EntityBuilder<T, P> renderer(NonNullSupplier<NonNullFunction<EntityRendererProvider.Context, EntityRenderer<? super T>>> renderer) {
        this.renderer = renderer;
        return this;
    }

    public EntityBuilder<T, P> visual(NonNullSupplier<SimpleEntityVisualizer.Factory<T>> visualFactory) {
        this.visualFactory = visualFactory;
        return this;
    }

    public NonNullSupplier<NonNullFunction<EntityRendererProvider.Context, EntityRenderer<? super T>>> getRenderer() {
        return renderer;
    }

    public NonNullSupplier<SimpleEntityVisualizer.Factory<T>> getVisualFactory() {
        return visualFactory;
    }

    @Override
    protected EntityType<T> createEntry() {
        EntityType.Builder<T> builder = EntityType.Builder.of(factory::create, category);
        for (NonNullConsumer<EntityType.Builder<T>> op : propertyOps) {
            op.accept(builder);
        }
        return builder.build(getId().toString());
    }

    @Override
    protected EntityEntry<T> createEntryWrapper(AbstractRegistrate<?> owner, ResourceLocation id) {
        return new EntityEntry<>(owner, Registries.ENTITY_TYPE, id, this::build0);
    }

    /**
     * The renderer is registered on the client; an entity without a lang(...) of its own is named from its id
     * ("flap_contraption": "Flap Contraption").
     */
    @Override
    protected void onRegister(EntityEntry<T> entry) {
        if (renderer != null) {
            getOwner().addEntityRenderer(entry, renderer);
        }
        setData(ProviderType.LANG, (ctx, provider) -> {
            if (!provider.has(descriptionId())) {
                provider.add(descriptionId(), RegistrateLangProvider.toEnglishName(getName()));
            }
        });
    }

    @Override
    protected ProviderType<RegistrateTagsProvider> tagProviderType() {
        return ProviderType.ENTITY_TAGS;
    }

    @Override
    protected String descriptionKind() {
        return "entity";
    }
}
