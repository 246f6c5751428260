// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTabs: a plain replacement written from this program's callers.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the vanilla creative tabs. */
public final class CreativeModeTabs {
    /**
     * Only these seven keys are defined here. Vanilla also has others, such as natural_blocks,
     * colored_blocks, functional_blocks, search and op_blocks.
     */
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = key("building_blocks");
    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = key("redstone_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = key("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> COMBAT = key("combat");
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = key("food_and_drinks");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = key("ingredients");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = key("spawn_eggs");

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.create(ResourceKey.<CreativeModeTab>createRegistryKey(ResourceLocation.withDefaultNamespace("creative_mode_tab")),
                ResourceLocation.withDefaultNamespace(name));
    }
}
