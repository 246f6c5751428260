// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks: a plain replacement written from this program's callers.
package net.neoforged.neoforge.event;

import java.io.File;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Helpers that post game events on NeoForge.EVENT_BUS.
 */
public final class EventHooks {
    private EventHooks() {
    }

    /** Posts PlayerEvent.SaveToFile for a player whose data was just saved in playerDirectory. */
    public static void firePlayerSavingEvent(Player player, File playerDirectory, String uuidString) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.SaveToFile(player, playerDirectory, uuidString));
    }
}
