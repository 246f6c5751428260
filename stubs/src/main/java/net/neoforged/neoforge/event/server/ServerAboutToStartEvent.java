// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerAboutToStartEvent: a plain replacement written from this program's callers.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/**
 * Posted before the worlds load.
 */
public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
