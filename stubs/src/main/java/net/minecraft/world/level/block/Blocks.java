// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: a plain replacement written from this program's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/** The few vanilla blocks the code and the README's recipe name, registered under minecraft ids (saves name blocks by id). */
public final class Blocks {
    public static final Block AIR = named(new AirBlock(BlockBehaviour.Properties.of().noCollission()), "air");
    public static final Block STONE = named(new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)), "stone");
    public static final Block IRON_BLOCK = named(new Block(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5.0F, 6.0F)), "iron_block");
    public static final Block DIRT = named(new Block(BlockBehaviour.Properties.of().strength(0.5F)), "dirt");
    public static final Block GRASS_BLOCK = named(new Block(BlockBehaviour.Properties.of().strength(0.6F)), "grass_block");

    private Blocks() {
    }

    private static Block named(Block block, String name) {
        block.setDescriptionId("block.minecraft." + name);
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
