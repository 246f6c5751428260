/*
 * Event raised when a chair session ends, pairing a snapshot from the base event with the reason
 * it ended.
 */
package com.brabefen.synaxis.api.controlchair.event;

import com.brabefen.synaxis.api.controlchair.ControlChairInputSnapshot;
import com.brabefen.synaxis.api.controlchair.ControlChairSessionEndReason;

import java.util.Objects;

public final class ControlChairSessionEndedEvent extends ControlChairEvent {
    private final ControlChairSessionEndReason reason;

    public ControlChairSessionEndedEvent(
            ControlChairEventSource source,
            ControlChairInputSnapshot snapshot,
            ControlChairSessionEndReason reason
    ) {
        super(source, snapshot);
        // The reason is required; UNKNOWN is the choice when no specific cause applies.
        this.reason = Objects.requireNonNull(reason, "reason");
    }

    public ControlChairSessionEndReason reason() {
        return reason;
    }
}
