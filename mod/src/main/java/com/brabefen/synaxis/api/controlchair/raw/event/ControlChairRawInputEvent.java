/*
 * Abstract base for raw chair input events, holding a required snapshot and reading player, chair
 * and sequence from it. Subclasses add the details of a key press, a mouse button, a mouse move or
 * a scroll.
 */
package com.brabefen.synaxis.api.controlchair.raw.event;

import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputSnapshot;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Objects;
import java.util.UUID;

import net.neoforged.bus.api.Event;

public abstract class ControlChairRawInputEvent extends Event {
    private final ControlChairRawInputSnapshot snapshot;

    protected ControlChairRawInputEvent(ControlChairRawInputSnapshot snapshot) {
        this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
    }

    public ControlChairRawInputSnapshot snapshot() {
        return snapshot;
    }

    public UUID playerId() {
        return snapshot.playerId();
    }

    public WorldBlockPos chairPos() {
        return snapshot.chairPos();
    }

    /**
     * Comes from the snapshot, so events built on the same snapshot report the same sequence.
     */
    public long sequence() {
        return snapshot.sequence();
    }
}
