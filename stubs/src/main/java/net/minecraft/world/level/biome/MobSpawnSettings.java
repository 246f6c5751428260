// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings: a plain replacement written from this program's callers.
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.random.Weight;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** The mobs a biome spawns, per category. */
public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of());

    private final Map<MobCategory, WeightedRandomList<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);

    public MobSpawnSettings(Map<MobCategory, List<SpawnerData>> spawners) {
        spawners.forEach((category, list) -> this.spawners.put(category, WeightedRandomList.create(list)));
    }

    public WeightedRandomList<SpawnerData> getMobs(MobCategory category) {
        WeightedRandomList<SpawnerData> mobs = spawners.get(category);
        return mobs == null ? WeightedRandomList.create() : mobs;
    }

    /** One spawn entry: an entity type, a weight and a group size range. */
    public static class SpawnerData implements WeightedEntry {
        public final EntityType<?> type;
        public final int minCount;
        public final int maxCount;
        private final int weight;

        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            this.type = type;
            this.weight = weight;
            this.minCount = minCount;
            this.maxCount = maxCount;
        }

        @Override
        public Weight getWeight() {
            return Weight.of(weight);
        }

        @Override
        public String toString() {
            // The type is printed with its own toString in this stub, whereas Minecraft prints the
            // entity type's registry key.
            return type + "*(" + minCount + "-" + maxCount + "):" + weight;
        }
    }
}
