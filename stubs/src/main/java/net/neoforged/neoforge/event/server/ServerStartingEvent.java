// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartingEvent: a plain replacement written from this program's callers.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/**
 * Posted after the worlds load, before the first tick.
 */
public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
