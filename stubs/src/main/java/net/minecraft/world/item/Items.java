// Stand-in for Minecraft's net.minecraft.world.item.Items: a plain replacement written from this program's callers.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The few vanilla items the code names, and the items of the vanilla blocks; registered under minecraft ids. */
public final class Items {
    public static final Item AIR = named(new Item(new Item.Properties()), "air");
    public static final Item GLASS_BOTTLE = named(new Item(new Item.Properties()), "glass_bottle");
    public static final Item ELYTRA = named(new Item(new Item.Properties().durability(432)), "elytra");
    public static final Item STONE = block(Blocks.STONE);
    public static final Item IRON_BLOCK = block(Blocks.IRON_BLOCK);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);

    private Items() {
    }

    private static Item named(Item item, String name) {
        item.setDescriptionId("item.minecraft." + name);
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }

    private static Item block(Block block) {
        return Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties()));
    }
}
