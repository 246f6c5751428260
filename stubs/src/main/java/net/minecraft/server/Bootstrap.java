// Stand-in for Minecraft's net.minecraft.server.Bootstrap: a plain replacement written from this program's callers.
package net.minecraft.server;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/** Loads the game's own entries (blocks, items, fluids, attributes) into the registries, once, before the mods load. */
public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (!done) {
            done = true;
            // Each class registers its entries as it loads.
            Blocks.AIR.getClass();
            Items.AIR.getClass();
            Fluids.EMPTY.getClass();
            Attributes.MAX_HEALTH.getClass();
        }
    }
}
