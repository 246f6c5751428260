/*
 * Event for a control-chair button being pressed or released. It carries the button and action,
 * both required, plus the snapshot taken at that moment. Player and chair position come from that
 * snapshot, as in the base event.
 */
package com.brabefen.synaxis.api.controlchair.event;

import com.brabefen.synaxis.api.controlchair.ControlChairButton;
import com.brabefen.synaxis.api.controlchair.ControlChairButtonAction;
import com.brabefen.synaxis.api.controlchair.ControlChairInputSnapshot;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Objects;
import java.util.UUID;

public final class ControlChairButtonEvent extends ControlChairEvent {
    private final ControlChairButton button;
    private final ControlChairButtonAction action;

    public ControlChairButtonEvent(
            ControlChairEventSource source,
            ControlChairButton button,
            ControlChairButtonAction action,
            ControlChairInputSnapshot snapshot
    ) {
        super(source, snapshot);
        this.button = Objects.requireNonNull(button, "button");
        this.action = Objects.requireNonNull(action, "action");
    }

    /**
     * Both overrides read the same snapshot fields as the base methods, so they return identical
     * values.
     */
    @Override
    public UUID playerId() {
        return snapshot().playerId();
    }

    @Override
    public WorldBlockPos chairPos() {
        return snapshot().chairPos();
    }

    public ControlChairButton button() {
        return button;
    }

    public ControlChairButtonAction action() {
        return action;
    }
}
