// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: a plain replacement written from this program's callers.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

/** Makes a level's terrain; here it only answers which mobs spawn where (the biome's list). */
public class ChunkGenerator {
    public WeightedRandomList<MobSpawnSettings.SpawnerData> getMobsAt(Holder<Biome> biome, StructureManager structureManager,
            MobCategory category, BlockPos pos) {
        return biome == null ? WeightedRandomList.create() : biome.value().getMobSettings().getMobs(category);
    }
}
