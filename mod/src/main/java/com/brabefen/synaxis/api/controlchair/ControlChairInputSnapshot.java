/*
 * Immutable record of one player's control-chair input at a given tick: view orientation and mode,
 * analog axes, held buttons and whether input is being accepted. The compact constructor rejects a
 * missing player or chair position, fills in a default view mode, and swaps the axis map and
 * button set for read-only copies. Later changes to the caller's collections therefore never show
 * up in the snapshot.
 */
package com.brabefen.synaxis.api.controlchair;

import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record ControlChairInputSnapshot(
        UUID playerId,
        WorldBlockPos chairPos,
        ViewRotationMode viewMode,
        float viewYaw,
        float viewPitch,
        boolean thirdPersonView,
        boolean acceptingInput,
        Map<ControlChairAxis, Double> axes,
        Set<ControlChairButton> heldButtons,
        long tick
) {
    public ControlChairInputSnapshot {
        playerId = Objects.requireNonNull(playerId, "playerId");
        chairPos = Objects.requireNonNull(chairPos, "chairPos");
        // A null view mode becomes FOLLOW_BODY, so readers never see null here.
        viewMode = viewMode == null ? ViewRotationMode.FOLLOW_BODY : viewMode;
        // Passing {YAW=0.5} yields YAW=0.5 with PITCH, ROLL and THRUST all set to 0.0, and a null
        // map yields all four at 0.0.
        axes = immutableAxes(axes);
        heldButtons = immutableButtons(heldButtons);
    }

    public double axis(ControlChairAxis axis) {
        return axes.getOrDefault(axis, 0.0D);
    }

    public boolean held(ControlChairButton button) {
        return heldButtons.contains(button);
    }

    private static Map<ControlChairAxis, Double> immutableAxes(Map<ControlChairAxis, Double> axes) {
        EnumMap<ControlChairAxis, Double> copy = new EnumMap<>(ControlChairAxis.class);
        for (ControlChairAxis axis : ControlChairAxis.values()) {
            double value = axes == null ? 0.0D : axes.getOrDefault(axis, 0.0D);
            copy.put(axis, value);
        }
        return Collections.unmodifiableMap(copy);
    }

    private static Set<ControlChairButton> immutableButtons(Set<ControlChairButton> buttons) {
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so null and
        // empty sets take the shared empty set instead.
        if (buttons == null || buttons.isEmpty()) {
            return Set.of();
        }
        return Collections.unmodifiableSet(EnumSet.copyOf(buttons));
    }
}
