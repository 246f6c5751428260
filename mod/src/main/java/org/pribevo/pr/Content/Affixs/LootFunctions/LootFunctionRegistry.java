/*
 * Holds a deferred register of loot function types. RANDOM_AFFIXES is the holder that
 * RandomAffixFunction.getType returns, which ties the function to its registered id when loot
 * tables are serialized.
 */
package org.pribevo.pr.Content.Affixs.LootFunctions;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.pribevo.pr.C6C;

/**
 * The mod's loot function types, usable in loot tables as "function": "c6c:<name>".
 */
public class LootFunctionRegistry {
    public static final DeferredRegister<LootItemFunctionType<?>> LOOT_FUNCTION_TYPES = DeferredRegister.create(Registries.LOOT_FUNCTION_TYPE, C6C.MODID);

    public static final DeferredHolder<LootItemFunctionType<?>, LootItemFunctionType<RandomAffixFunction>> RANDOM_AFFIXES =
            LOOT_FUNCTION_TYPES.register("random_affixes", () -> new LootItemFunctionType<>(RandomAffixFunction.CODEC));

    /**
     * Call this with the mod event bus during mod setup. Until the register has run,
     * RANDOM_AFFIXES.get() has no value to return.
     */
    public static void register(IEventBus modEventBus) {
        LOOT_FUNCTION_TYPES.register(modEventBus);
    }
}
