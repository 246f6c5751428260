// Stand-in for NeoForge's net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent: a plain replacement written from this program's callers.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * Posted on NeoForge.EVENT_BUS when the client turns the player by mouse movement; listeners may
 * change the sensitivity and the cinematic-camera flag used.
 */
public class CalculatePlayerTurnEvent extends Event {
    private double mouseSensitivity;
    private boolean cinematicCameraEnabled;

    public CalculatePlayerTurnEvent(double mouseSensitivity, boolean cinematicCameraEnabled) {
        this.mouseSensitivity = mouseSensitivity;
        this.cinematicCameraEnabled = cinematicCameraEnabled;
    }

    public double getMouseSensitivity() {
        return mouseSensitivity;
    }

    public void setMouseSensitivity(double mouseSensitivity) {
        this.mouseSensitivity = mouseSensitivity;
    }

    public boolean getCinematicCameraEnabled() {
        return cinematicCameraEnabled;
    }

    public void setCinematicCameraEnabled(boolean cinematicCameraEnabled) {
        this.cinematicCameraEnabled = cinematicCameraEnabled;
    }
}
