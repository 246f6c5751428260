// Stand-in for Registrate's com.tterrag.registrate.util.entry.EntityEntry: a plain replacement written from this program's callers.
package com.tterrag.registrate.util.entry;

import com.tterrag.registrate.AbstractRegistrate;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Entity type entry built from a supplier, not wrapping a registry holder as Registrate does.
 */
public class EntityEntry<T extends Entity> extends RegistryEntry<EntityType<T>> {

    public EntityEntry(AbstractRegistrate<?> owner, ResourceKey<? extends Registry<? super EntityType<T>>> registryKey,
            ResourceLocation id, Supplier<? extends EntityType<T>> creator) {
        super(owner, registryKey, id, creator);
    }

    public T create(Level level) {
        return get().create(level);
    }

    public boolean is(Entity entity) {
        return entity != null && entity.getType() == get();
    }
}
