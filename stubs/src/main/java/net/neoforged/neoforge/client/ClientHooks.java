// Stand-in for NeoForge's net.neoforged.neoforge.client.ClientHooks: a plain replacement written from this program's callers.
package net.neoforged.neoforge.client;

import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side helpers that post NeoForge events.
 */
public final class ClientHooks {
    private ClientHooks() {
    }

    /** Posts a CalculatePlayerTurnEvent with these values and returns it as the listeners left it. */
    public static CalculatePlayerTurnEvent getTurnPlayerValues(double mouseSensitivity, boolean cinematicCameraEnabled) {
        return NeoForge.EVENT_BUS.post(new CalculatePlayerTurnEvent(mouseSensitivity, cinematicCameraEnabled));
    }
}
