// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks: a plain replacement written from this program's callers.
package net.neoforged.neoforge.event;

import java.io.File;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Helpers that post game events on NeoForge.EVENT_BUS.
 */
public final class EventHooks {
    private EventHooks() {
    }

    /** Posts ServerTickEvent.Pre; the server calls it before each tick's work. */
    public static void fireServerTickPre(BooleanSupplier hasTime, MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, server));
    }

    /** Posts ServerTickEvent.Post; the server calls it after each tick's work. */
    public static void fireServerTickPost(BooleanSupplier hasTime, MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, server));
    }

    /** Posts EntityJoinLevelEvent and returns true when no listener cancelled it (the entity may join). */
    public static boolean fireEntityJoinLevel(Entity entity, Level level, boolean loadedFromDisk) {
        return !NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level, loadedFromDisk)).isCanceled();
    }

    /** Posts PlayerEvent.SaveToFile for a player whose data was just saved in playerDirectory. */
    public static void firePlayerSavingEvent(Player player, File playerDirectory, String uuidString) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.SaveToFile(player, playerDirectory, uuidString));
    }
}
