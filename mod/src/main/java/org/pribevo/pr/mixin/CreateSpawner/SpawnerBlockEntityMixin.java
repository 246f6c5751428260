/*
 * Lets the mechanical spawner work without a fixed entity type. When tryProcess or
 * fillCollectorWithMobLoot would call the spawner helper with a null type key, the call is
 * redirected to pick a monster from the natural spawn list at the block's position. That list
 * comes from the chunk generator, using the block's noise biome and the structure manager. It is
 * cached per block entity together with the position it was computed for. Non-null keys go to the
 * original helper unchanged. tryProcess places a real mob in the world, while
 * fillCollectorWithMobLoot only gets an unplaced entity back.
 */
package org.pribevo.pr.mixin.CreateSpawner;

import com.oierbravo.create_mechanical_spawner.content.components.SpawnerBlockEntity;
import com.oierbravo.create_mechanical_spawner.foundation.utility.LivingEntityHelper;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = SpawnerBlockEntity.class, remap = false)
public abstract class SpawnerBlockEntityMixin {
    @Unique
    private static WeightedRandomList<MobSpawnSettings.SpawnerData> c6C$getMobsAt(ServerLevel level, BlockPos pos) {
        ChunkGenerator chunkgenerator = level.getChunkSource().getGenerator();
        StructureManager structuremanager = level.structureManager();
        // Noise biomes are stored per 4x4x4 cell, so block coordinates are shifted right by two:
        // block x = 13 gives cell 3, and x = -1 gives -1 because the shift rounds toward negative
        // infinity.
        Holder<Biome> biomeHolder = level.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
        return chunkgenerator.getMobsAt(biomeHolder, structuremanager, MobCategory.MONSTER, pos);
    }

    /**
     * Single-entry cache: the last computed spawn list and the position it was computed for, both
     * null until the first lookup.
     */
    @Unique
    WeightedRandomList<MobSpawnSettings.SpawnerData> c6C$cachedData = null;
    @Unique
    BlockPos c6C$cachedPos = null;
    @Unique
    private WeightedRandomList<MobSpawnSettings.SpawnerData> c6C$cachedGetMobsAt(ServerLevel level, BlockPos pos) {
        // Recomputes when nothing is cached yet or the requested position differs from the cached
        // one; a repeated call at the same position reuses the stored list.
        if(c6C$cachedData == null || !pos.equals(c6C$cachedPos)) {
            c6C$cachedData = c6C$getMobsAt(level, pos);
            // Kept as a new BlockPos, so a mutable position passed by the caller cannot change the
            // cached key afterwards.
            c6C$cachedPos = new BlockPos(pos);
        }
        return c6C$cachedData;
    }

    // A null entity type means a random monster that may naturally spawn at this position
    @Redirect(method = "tryProcess", at = @At(value = "INVOKE", target = "Lcom/oierbravo/create_mechanical_spawner/foundation/utility/LivingEntityHelper;spawnLivingEntity(Lnet/minecraft/world/level/Level;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/core/BlockPos;)V"))
    private void redirectSpawnLivingEntityInject(Level level, ResourceKey<EntityType<?>> entityTypeKey, BlockPos pos) {
        // In a level that is not a ServerLevel, neither branch runs, so the redirected call does
        // nothing.
        if(level instanceof ServerLevel serverLevel) {
            if(entityTypeKey == null) {
                WeightedRandomList<MobSpawnSettings.SpawnerData> mobs = c6C$cachedGetMobsAt(serverLevel, pos);
                // getRandom picks by the entries' spawn weights and gives an empty Optional for an
                // empty list, in which case nothing spawns.
                Optional<MobSpawnSettings.SpawnerData> spawn = mobs.getRandom(level.getRandom());
                if (spawn.isPresent()) {
                    Entity entity;
                    try {
                        entity = spawn.get().type.create(level);
                    } catch (Exception exception) {
                        return;
                    }

                    if (entity == null) { return; }
                    // A 0.51 offset puts the entity near the middle of the block (block x = 10
                    // gives 10.51), at the block's bottom, with a random yaw in [0, 360) and zero
                    // pitch.
                    entity.moveTo(
                            pos.getX() + 0.51,
                            pos.getY(),
                            pos.getZ() + 0.51,
                            level.getRandom().nextFloat() * 360.0F,
                            0.0F);

                    // Only Mob instances go on; a spawn entry whose entity is not a Mob leaves
                    // nothing in the world.
                    if (!(entity instanceof Mob mob)) { return; }

                    // The mob is added only if checkSpawnObstruction accepts its location;
                    // otherwise the created entity is dropped without being added.
                    if (mob.checkSpawnObstruction(level)) {
                        level.addFreshEntity(mob);
                    }

                }
                return;
            }
            LivingEntityHelper.spawnLivingEntity(level, entityTypeKey, pos);
        }
    }

    @Redirect(method = "fillCollectorWithMobLoot", at = @At(value = "INVOKE", target = "Lcom/oierbravo/create_mechanical_spawner/foundation/utility/LivingEntityHelper;createEntity(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/entity/Entity;"))
    private Entity redirectCreateEntityInject(ServerLevel level, ResourceKey<EntityType<?>> entityTypeKey, BlockPos pos) {
        // Same weighted pick as in tryProcess, but the entity is returned without being positioned
        // or added; the caller gets null when the list is empty or creation throws.
        if(entityTypeKey == null) {
            WeightedRandomList<MobSpawnSettings.SpawnerData> mobs = c6C$cachedGetMobsAt(level, pos);
            Optional<MobSpawnSettings.SpawnerData> spawn = mobs.getRandom(level.getRandom());
            if(spawn.isEmpty()) { return null; }
            try {
                return spawn.get().type.create(level);
            }catch (Exception exception) {
                return null;
            }
        }
        return LivingEntityHelper.createEntity(level, entityTypeKey, pos);
    }
}
