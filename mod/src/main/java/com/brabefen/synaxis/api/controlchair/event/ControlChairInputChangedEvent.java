/*
 * Event carrying the chair input before and after a change, so listeners can compare the previous
 * snapshot with the new one held by the base event.
 */
package com.brabefen.synaxis.api.controlchair.event;

import com.brabefen.synaxis.api.controlchair.ControlChairInputSnapshot;

import java.util.Objects;

public final class ControlChairInputChangedEvent extends ControlChairEvent {
    private final ControlChairInputSnapshot previousSnapshot;

    public ControlChairInputChangedEvent(
            ControlChairEventSource source,
            ControlChairInputSnapshot previousSnapshot,
            ControlChairInputSnapshot snapshot
    ) {
        super(source, snapshot);
        // A previous snapshot is required; without one the constructor throws.
        this.previousSnapshot = Objects.requireNonNull(previousSnapshot, "previousSnapshot");
    }

    public ControlChairInputSnapshot previousSnapshot() {
        return previousSnapshot;
    }
}
