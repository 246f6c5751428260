/*
 * Raw mouse-button event carrying the button number, modifier bits and action, alongside the
 * snapshot from the base class.
 */
package com.brabefen.synaxis.api.controlchair.raw.event;

import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputAction;
import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputSnapshot;

public final class ControlChairRawMouseButtonEvent extends ControlChairRawInputEvent {
    private final int button;
    /**
     * Stored per event, separate from the snapshot's modifiers field; this class does not check
     * that the two agree.
     */
    private final int modifiers;
    private final ControlChairRawInputAction action;

    public ControlChairRawMouseButtonEvent(
            ControlChairRawInputSnapshot snapshot,
            int button,
            int modifiers,
            ControlChairRawInputAction action
    ) {
        super(snapshot);
        this.button = button;
        this.modifiers = modifiers;
        this.action = action;
    }

    public int button() {
        return button;
    }

    public int modifiers() {
        return modifiers;
    }

    public ControlChairRawInputAction action() {
        return action;
    }
}
