// Stand-in for Create Mechanical Spawner's com.oierbravo.create_mechanical_spawner.foundation.utility.LivingEntityHelper: a plain replacement written from this program's callers.
package com.oierbravo.create_mechanical_spawner.foundation.utility;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Makes and places entities of a registered type for the mechanical spawner. */
public final class LivingEntityHelper {
    private LivingEntityHelper() {
    }

    /** A new entity of that type at the block's bottom centre, not yet added to the level; null if unknown. */
    public static Entity createEntity(ServerLevel level, ResourceKey<EntityType<?>> typeKey, BlockPos pos) {
        if (typeKey == null) {
            return null;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(typeKey);
        if (type == null) {
            return null;
        }
        Entity entity = type.create(level);
        if (entity != null) {
            entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        }
        return entity;
    }

    /** Makes the entity and adds it to the level (server side only). */
    public static void spawnLivingEntity(Level level, ResourceKey<EntityType<?>> typeKey, BlockPos pos) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        Entity entity = createEntity(serverLevel, typeKey, pos);
        if (entity != null) {
            serverLevel.addFreshEntity(entity);
        }
    }
}
