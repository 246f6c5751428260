/*
 * Immutable record of one player's unprocessed keyboard and mouse state in a chair, stamped with a
 * sequence number and tick. The compact constructor requires player and chair position and
 * replaces the key and mouse-button sets with unmodifiable copies. keyDown and mouseButtonDown
 * answer membership questions against those copies.
 */
package com.brabefen.synaxis.api.controlchair.raw;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record ControlChairRawInputSnapshot(
        UUID playerId,
        WorldBlockPos chairPos,
        long sequence,
        long tick,
        boolean active,
        boolean acceptingInput,
        Set<Integer> pressedKeys,
        Set<Integer> pressedMouseButtons,
        double mouseDeltaX,
        double mouseDeltaY,
        double scrollDeltaX,
        double scrollDeltaY,
        int modifiers,
        boolean shiftDown,
        boolean controlDown,
        boolean altDown,
        boolean superDown
) {
    public ControlChairRawInputSnapshot {
        playerId = Objects.requireNonNull(playerId, "playerId");
        chairPos = Objects.requireNonNull(chairPos, "chairPos");
        // Set.copyOf throws NullPointerException if the set contains a null element; null or empty
        // input becomes the shared empty set.
        pressedKeys = pressedKeys == null || pressedKeys.isEmpty() ? Set.of() : Set.copyOf(pressedKeys);
        pressedMouseButtons = pressedMouseButtons == null || pressedMouseButtons.isEmpty()
                ? Set.of()
                : Set.copyOf(pressedMouseButtons);
    }

    /**
     * The int argument is boxed to Integer for the lookup, matching the element type of the stored
     * set.
     */
    public boolean keyDown(int key) {
        return pressedKeys.contains(key);
    }

    public boolean mouseButtonDown(int button) {
        return pressedMouseButtons.contains(button);
    }
}
