// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootContext: a plain replacement written from this program's callers.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.HolderGetter;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/** One loot roll in progress: its parameters, its random source and a registry lookup. */
public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private final HolderGetter.Provider resolver;

    public LootContext(LootParams params, RandomSource random, HolderGetter.Provider resolver) {
        this.params = params;
        this.random = random;
        this.resolver = resolver;
    }

    public RandomSource getRandom() {
        return random;
    }

    public HolderGetter.Provider getResolver() {
        return resolver;
    }

    public ServerLevel getLevel() {
        return params.getLevel();
    }

    public float getLuck() {
        return params.getLuck();
    }
}
