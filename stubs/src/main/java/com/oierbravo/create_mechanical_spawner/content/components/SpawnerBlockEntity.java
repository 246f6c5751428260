// Stand-in for Create Mechanical Spawner's com.oierbravo.create_mechanical_spawner.content.components.SpawnerBlockEntity: a plain replacement written from this program's callers.
package com.oierbravo.create_mechanical_spawner.content.components;

import com.oierbravo.create_mechanical_spawner.foundation.utility.LivingEntityHelper;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The mechanical spawner: while turning, it counts progress up by its speed and spawns one mob of
 * the chosen type (null: a random natural one, which needs the level's spawn lists) each time the
 * progress reaches the processing time.
 */
public class SpawnerBlockEntity extends KineticBlockEntity {
    public static final int PROCESSING_TIME = 1000;

    private ResourceKey<EntityType<?>> entityType;
    private int progress;

    public SpawnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setEntityType(ResourceKey<EntityType<?>> entityType) {
        this.entityType = entityType;
    }

    public ResourceKey<EntityType<?>> getEntityType() {
        return entityType;
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide() || getSpeed() == 0) {
            return;
        }
        progress += (int) Math.abs(getSpeed());
        if (progress >= PROCESSING_TIME) {
            progress = 0;
            tryProcess();
        }
    }

    protected void tryProcess() {
        LivingEntityHelper.spawnLivingEntity(level, entityType, getBlockPos().above());
    }

    /** Loot mode: makes a mob of the chosen type, never added to the level, for its drops; no loot is rolled here. */
    protected void fillCollectorWithMobLoot() {
        if (level instanceof ServerLevel serverLevel) {
            LivingEntityHelper.createEntity(serverLevel, entityType, getBlockPos().above());
        }
    }

    public int getProgress() {
        return progress;
    }
}
