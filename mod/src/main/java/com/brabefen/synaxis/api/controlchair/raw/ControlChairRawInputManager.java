/*
 * Entry point for raw input that forwards to the dispatcher; it returns the same result as
 * ControlChairInputManager.clientRawSnapshot.
 */
package com.brabefen.synaxis.api.controlchair.raw;

import com.brabefen.synaxis.foundation.input.ControlChairEventDispatcher;

import java.util.Optional;

public final class ControlChairRawInputManager {

    private ControlChairRawInputManager() {
    }

    public static Optional<ControlChairRawInputSnapshot> clientSnapshot() {
        return ControlChairEventDispatcher.clientRawSnapshot();
    }
}
