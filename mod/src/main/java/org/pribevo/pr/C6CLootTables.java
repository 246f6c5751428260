/*
 * Holds loot table keys in the mod's own namespace.
 */
package org.pribevo.pr;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public class C6CLootTables {
    public static final ResourceKey<LootTable> END_CITY_TREASURE = register("chests/end_city_treasure");

    /**
     * Example: "chests/end_city_treasure" becomes c6c:chests/end_city_treasure, so it does not
     * refer to the vanilla table with the same path.
     */
    private static ResourceKey<LootTable> register(String loc) {
        return ResourceKey.create(Registries.LOOT_TABLE, C6C.id(loc));
    }
}
