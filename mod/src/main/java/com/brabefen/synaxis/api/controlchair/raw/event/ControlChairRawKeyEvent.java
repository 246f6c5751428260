/*
 * Raw key event carrying the key code, scan code, modifier bits and action, alongside the snapshot
 * from the base class.
 */
package com.brabefen.synaxis.api.controlchair.raw.event;

import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputAction;
import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputSnapshot;

public final class ControlChairRawKeyEvent extends ControlChairRawInputEvent {
    private final int key;
    private final int scanCode;
    /**
     * These modifier bits belong to this key event and are stored apart from the snapshot's own
     * modifiers field.
     */
    private final int modifiers;
    private final ControlChairRawInputAction action;

    public ControlChairRawKeyEvent(
            ControlChairRawInputSnapshot snapshot,
            int key,
            int scanCode,
            int modifiers,
            ControlChairRawInputAction action
    ) {
        super(snapshot);
        this.key = key;
        this.scanCode = scanCode;
        this.modifiers = modifiers;
        this.action = action;
    }

    public int key() {
        return key;
    }

    public int scanCode() {
        return scanCode;
    }

    public int modifiers() {
        return modifiers;
    }

    public ControlChairRawInputAction action() {
        return action;
    }
}
