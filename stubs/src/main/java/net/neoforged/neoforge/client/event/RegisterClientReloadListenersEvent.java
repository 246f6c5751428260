// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent: a plain replacement written from this program's callers.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Posted on each mod's bus on a client so mods can add listeners that run when client resources
 * reload; the poster reads them back with getListeners(). (The game's reload-listener type is not
 * used by these mods' code, so any listener object is taken.)
 */
public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<Object> listeners = new ArrayList<>();

    public RegisterClientReloadListenersEvent() {
    }

    public void registerReloadListener(Object listener) {
        listeners.add(listener);
    }

    public List<Object> getListeners() {
        return List.copyOf(listeners);
    }
}
