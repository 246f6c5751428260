/*
 * Static entry points that hand out control-chair input snapshots by forwarding each call to the
 * input dispatcher or the foundation input manager, keeping no state of their own. The client
 * methods give the local side's current view, while snapshot and sessionAt look a session up by
 * player or by chair position. Every result is an Optional, so callers must handle absence.
 */
package com.brabefen.synaxis.api.controlchair;

import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputSnapshot;
import com.brabefen.synaxis.foundation.input.ControlChairEventDispatcher;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Optional;
import java.util.UUID;

public final class ControlChairInputManager {

    /**
     * Private so that this holder of static methods is never instantiated.
     */
    private ControlChairInputManager() {
    }

    public static Optional<ControlChairInputSnapshot> clientSnapshot() {
        return ControlChairEventDispatcher.clientSnapshot();
    }

    public static Optional<ControlChairRawInputSnapshot> clientRawSnapshot() {
        return ControlChairEventDispatcher.clientRawSnapshot();
    }

    public static Optional<ControlChairInputSnapshot> snapshot(UUID playerId) {
        // Fully qualified because the foundation class shares this class's simple name.
        return com.brabefen.synaxis.foundation.input.ControlChairInputManager.snapshot(playerId);
    }

    public static Optional<ControlChairInputSnapshot> sessionAt(WorldBlockPos chairPos) {
        return com.brabefen.synaxis.foundation.input.ControlChairInputManager.snapshotAt(chairPos);
    }
}
