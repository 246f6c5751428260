// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartedEvent: a plain replacement written from this program's callers.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/**
 * Posted once the server is running.
 */
public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
