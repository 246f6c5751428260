/*
 * Raw scroll event carrying horizontal and vertical scroll deltas and modifier bits, kept separate
 * from the snapshot's scrollDeltaX, scrollDeltaY and modifiers.
 */
package com.brabefen.synaxis.api.controlchair.raw.event;

import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputSnapshot;

public final class ControlChairRawMouseScrollEvent extends ControlChairRawInputEvent {
    private final double deltaX;
    private final double deltaY;
    private final int modifiers;

    public ControlChairRawMouseScrollEvent(ControlChairRawInputSnapshot snapshot, double deltaX, double deltaY, int modifiers) {
        super(snapshot);
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.modifiers = modifiers;
    }

    public double deltaX() {
        return deltaX;
    }

    public double deltaY() {
        return deltaY;
    }

    public int modifiers() {
        return modifiers;
    }
}
