// Stand-in for NeoForge's net.neoforged.neoforge.data.event.GatherDataEvent: a plain replacement written from this program's callers.
package net.neoforged.neoforge.data.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Posted on each mod's bus when data generation runs, so mods can run their data providers. It
 * says which kinds of data (client assets, server data) are asked for.
 */
public class GatherDataEvent extends Event implements IModBusEvent {
    private final boolean client;
    private final boolean server;

    public GatherDataEvent(boolean client, boolean server) {
        this.client = client;
        this.server = server;
    }

    /** True when client assets (models, lang) are generated. */
    public boolean includeClient() {
        return client;
    }

    /** True when server data (recipes, loot, tags) is generated. */
    public boolean includeServer() {
        return server;
    }
}
