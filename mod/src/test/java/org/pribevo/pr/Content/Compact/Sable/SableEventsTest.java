/*
 * Registers SableEvents on the game bus and posts EntityJoinLevelEvent for an item drop and a
 * player. The static SableEvents.prevent_item_entity flag is toggled between posts to see which
 * joins are cancelled.
 */
package org.pribevo.pr.Content.Compact.Sable;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.junit.jupiter.api.Test;

/** While Sable moves blocks (the flag the assembly mixin sets), newly spawned item entities are kept out of the level. */
class SableEventsTest {
    static final Level level = new Level(Level.OVERWORLD, false);

    /**
     * Returns true when a listener cancelled the join. loadedFromDisk separates entities read from
     * a save from newly created ones.
     */
    static boolean joinCancelled(Entity entity, boolean loadedFromDisk) {
        return NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level, loadedFromDisk)).isCanceled();
    }

    @Test
    void flagCancelsOnlyNewItemEntities() {
        NeoForge.EVENT_BUS.register(SableEvents.class);
        ItemEntity drop = new ItemEntity(level, 0, 64, 0, new ItemStack(Items.GLASS_BOTTLE));
        assertFalse(joinCancelled(drop, false), "flag clear: drops join");
        // The flag is static and shared by every test on the bus, so the finally block clears it
        // even when an assertion fails.
        SableEvents.prevent_item_entity = true;
        try {
            assertTrue(joinCancelled(drop, false));
            assertFalse(joinCancelled(drop, true), "saved items still load");
            assertFalse(joinCancelled(new Player(level, UUID.randomUUID(), "p"), false), "other entities join");
        } finally {
            SableEvents.prevent_item_entity = false;
        }
    }
}
