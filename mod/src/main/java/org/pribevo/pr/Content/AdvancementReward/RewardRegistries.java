package org.pribevo.pr.Content.AdvancementReward;

import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;

import org.pribevo.pr.C6C;

/**
 * Data-pack registries of this mod. Advancement rewards are read from
 * data/<namespace>/c6c/advancement_reward/<name>.json, in the vanilla advancement-reward format.
 */
public class RewardRegistries {
    public static final ResourceKey<Registry<AdvancementRewards>> ADVANCEMENT_REWARD = ResourceKey.createRegistryKey(C6C.id("advancement_reward"));

    public static void registerDatapackRegistries(DataPackRegistryEvent.NewRegistry event) {
        event.dataPackRegistry(ADVANCEMENT_REWARD, AdvancementRewards.CODEC, AdvancementRewards.CODEC);
    }
}
