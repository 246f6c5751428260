/*
 * Abstract base for the chair events posted on the NeoForge event bus. It holds the side that
 * raised the event and the snapshot the event refers to. Player and chair position are read from
 * that snapshot rather than stored again.
 */
package com.brabefen.synaxis.api.controlchair.event;

import com.brabefen.synaxis.api.controlchair.ControlChairInputSnapshot;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Objects;
import java.util.UUID;

import net.neoforged.bus.api.Event;

public abstract class ControlChairEvent extends Event {
    private final ControlChairEventSource source;
    private final ControlChairInputSnapshot snapshot;

    /**
     * Both arguments are required, so subclasses and listeners can rely on source() and snapshot()
     * being non-null.
     */
    protected ControlChairEvent(ControlChairEventSource source, ControlChairInputSnapshot snapshot) {
        this.source = Objects.requireNonNull(source, "source");
        this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
    }

    public ControlChairEventSource source() {
        return source;
    }

    public ControlChairInputSnapshot snapshot() {
        return snapshot;
    }

    public UUID playerId() {
        return snapshot.playerId();
    }

    public WorldBlockPos chairPos() {
        return snapshot.chairPos();
    }
}
