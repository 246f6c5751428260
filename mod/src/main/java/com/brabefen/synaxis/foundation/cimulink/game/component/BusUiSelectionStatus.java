/*
 * Holds what the bus UI shows for the current device and port selection: a type label, an info
 * message, a diagnostic message and three action flags. EMPTY is the state with nothing selected.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

public record BusUiSelectionStatus(
        String typeLabel,
        BusUiMessage infoMessage,
        BusUiMessage diagnosticMessage,
        boolean canExpose,
        boolean addInput,
        boolean addOutput
) {
    /**
     * All three flags are false, so nothing can be exposed or added until a port is chosen.
     */
    public static final BusUiSelectionStatus EMPTY = new BusUiSelectionStatus(
            "---",
            BusUiMessage.text("bus.status.select_device_and_port"),
            BusUiMessage.text("bus.status.no_port_selected"),
            false,
            false,
            false
    );

    public BusUiSelectionStatus {
        typeLabel = typeLabel == null || typeLabel.isBlank() ? "---" : typeLabel.trim();
        infoMessage = infoMessage == null ? BusUiMessage.EMPTY : infoMessage;
        diagnosticMessage = diagnosticMessage == null ? BusUiMessage.EMPTY : diagnosticMessage;
    }

    /**
     * Returns the message's cache key rather than rendered text, which makes it suitable for
     * equality checks.
     */
    public String infoText() {
        return infoMessage.cacheKey();
    }

    public String diagnosticText() {
        return diagnosticMessage.cacheKey();
    }
}
