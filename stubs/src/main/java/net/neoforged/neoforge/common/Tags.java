// Stand-in for NeoForge's net.neoforged.neoforge.common.Tags: a plain replacement written from this program's callers.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/**
 * The shared ("c" namespace) tags that NeoForge names.
 */
public final class Tags {
    private Tags() {
    }

    public static final class EntityTypes {
        /** Entities that cannot be teleported. */
        public static final TagKey<EntityType<?>> TELEPORTING_NOT_SUPPORTED = tag("teleporting_not_supported");

        private EntityTypes() {
        }

        private static TagKey<EntityType<?>> tag(String name) {
            return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("c", name));
        }
    }
}
