// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppedEvent: a plain replacement written from this program's callers.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/**
 * Posted after the server has stopped.
 */
public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
