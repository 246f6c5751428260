/*
 * Event marking the start of a chair session; it adds nothing beyond the source and snapshot held
 * by the base event.
 */
package com.brabefen.synaxis.api.controlchair.event;

import com.brabefen.synaxis.api.controlchair.ControlChairInputSnapshot;

public final class ControlChairSessionStartedEvent extends ControlChairEvent {
    public ControlChairSessionStartedEvent(ControlChairEventSource source, ControlChairInputSnapshot snapshot) {
        super(source, snapshot);
    }
}
