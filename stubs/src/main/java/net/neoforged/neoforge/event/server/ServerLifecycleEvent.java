// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerLifecycleEvent: a plain replacement written from this program's callers.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/**
 * A stage in the life of a server, posted on NeoForge.EVENT_BUS.
 */
public abstract class ServerLifecycleEvent extends Event {
    private final MinecraftServer server;

    protected ServerLifecycleEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
