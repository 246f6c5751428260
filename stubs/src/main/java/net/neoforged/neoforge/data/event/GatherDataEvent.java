// Stand-in for NeoForge's net.neoforged.neoforge.data.event.GatherDataEvent: a plain replacement written from this program's callers.
package net.neoforged.neoforge.data.event;

import net.minecraft.data.DataGenerator;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Posted on each mod's bus when data generation runs, so mods can run their data providers. It
 * says which kinds of data (client assets, server data) are asked for, and holds the generator
 * whose pack output the providers write into.
 */
public class GatherDataEvent extends Event implements IModBusEvent {
    private final DataGenerator generator;
    private final boolean client;
    private final boolean server;

    public GatherDataEvent(DataGenerator generator, boolean client, boolean server) {
        this.generator = generator;
        this.client = client;
        this.server = server;
    }

    /** The data run's generator. */
    public DataGenerator getGenerator() {
        return generator;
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
