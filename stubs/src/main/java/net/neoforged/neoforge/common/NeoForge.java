// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge: a plain replacement written from this program's callers.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/**
 * Holds the game event bus: a real bus from net.neoforged:bus on which game events are posted.
 */
public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
