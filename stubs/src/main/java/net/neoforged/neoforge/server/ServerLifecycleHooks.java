// Stand-in for NeoForge's net.neoforged.neoforge.server.ServerLifecycleHooks: a plain replacement written from this program's callers.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Tracks the running server and posts its lifecycle events on NeoForge.EVENT_BUS. Whatever runs a
 * server calls these in order: aboutToStart, starting, started, then stopping, stopped.
 */
public final class ServerLifecycleHooks {
    /** The folder of a world that its SERVER configs are read from. */
    private static final LevelResource SERVERCONFIG = new LevelResource("serverconfig");
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /** The running server, or null when none runs. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /**
     * Makes the server current, loads the SERVER configs from the world's serverconfig folder and the recipes of the
     * game folder's data packs (as the game's reload does), and posts ServerAboutToStartEvent.
     */
    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, server.getWorldPath(SERVERCONFIG));
        server.getRecipeManager().load(FMLPaths.GAMEDIR.get().resolve("datapacks"));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
    }

    public static void handleServerStarting(MinecraftServer server) {
        currentServer = server;
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
    }

    public static void handleServerStarted(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    public static void handleServerStopping(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    /** Posts ServerStoppedEvent and forgets the server. */
    public static void handleServerStopped(MinecraftServer server) {
        try {
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        } finally {
            currentServer = null;
        }
    }
}
