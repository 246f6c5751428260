/*
 * Raw mouse movement event carrying its own X and Y deltas, which this class keeps apart from the
 * snapshot's mouseDeltaX and mouseDeltaY.
 */
package com.brabefen.synaxis.api.controlchair.raw.event;

import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputSnapshot;

public final class ControlChairRawMouseMoveEvent extends ControlChairRawInputEvent {
    private final double deltaX;
    private final double deltaY;

    public ControlChairRawMouseMoveEvent(ControlChairRawInputSnapshot snapshot, double deltaX, double deltaY) {
        super(snapshot);
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    public double deltaX() {
        return deltaX;
    }

    public double deltaY() {
        return deltaY;
    }
}
