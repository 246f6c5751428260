/*
 * Converts internal control chair state into the public API snapshot type. Internal buttons and
 * axes map to API enum constants by ordinal through two fixed lookup tables, so the order of the
 * internal enums has to match these tables. snapshot(session) reads identity and view state from
 * the session and axes and held buttons from its latest frame. It then delegates to the flat
 * overload, which turns the held-button bit mask into a set and the axis array into a read-only
 * map.
 */
package com.brabefen.synaxis.foundation.input;

import com.brabefen.synaxis.api.controlchair.ControlChairAxis;
import com.brabefen.synaxis.api.controlchair.ControlChairButton;
import com.brabefen.synaxis.api.controlchair.ControlChairInputSnapshot;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

final class ControlChairApiAdapter {
    // Indexed by the ordinal of the internal button enum.
    private static final ControlChairButton[] API_BUTTONS = new ControlChairButton[]{
            ControlChairButton.PRIMARY,
            ControlChairButton.SECONDARY,
            ControlChairButton.ZOOM,
            ControlChairButton.MODE_SWITCH,
            ControlChairButton.AUX_1,
            ControlChairButton.AUX_2,
            ControlChairButton.AUX_3,
            ControlChairButton.AUX_4,
            ControlChairButton.AUX_5,
            ControlChairButton.AUX_6,
            ControlChairButton.AUX_7,
            ControlChairButton.AUX_8,
            ControlChairButton.AUX_9,
            ControlChairButton.AUX_10,
            ControlChairButton.AUX_11,
            ControlChairButton.AUX_12
    };
    // Indexed by the ordinal of the internal axis enum.
    private static final ControlChairAxis[] API_AXES = new ControlChairAxis[]{
            ControlChairAxis.YAW,
            ControlChairAxis.PITCH,
            ControlChairAxis.ROLL,
            ControlChairAxis.THRUST
    };

    private ControlChairApiAdapter() {
    }

    static Optional<ControlChairButton> apiButton(com.brabefen.synaxis.foundation.input.ControlChairButton button) {
        // A null button, or an internal button whose ordinal runs past the table, gives empty
        // instead of an array index exception, so extra internal constants drop out of the API
        // view.
        if (button == null || button.ordinal() >= API_BUTTONS.length) {
            return Optional.empty();
        }
        return Optional.of(API_BUTTONS[button.ordinal()]);
    }

    static Set<ControlChairButton> apiButtons(long mask) {
        EnumSet<ControlChairButton> buttons = EnumSet.noneOf(ControlChairButton.class);
        // A button is included when any bit of its mask is set in the input mask; for example, a
        // button mask of 0b100 against an input mask of 0b101 matches. Buttons with no API
        // counterpart are then skipped by apiButton.
        for (com.brabefen.synaxis.foundation.input.ControlChairButton button : com.brabefen.synaxis.foundation.input.ControlChairButton.VALUES) {
            if ((mask & button.mask()) != 0L) {
                apiButton(button).ifPresent(buttons::add);
            }
        }
        return buttons;
    }

    static Map<ControlChairAxis, Double> apiAxes(double[] axes) {
        EnumMap<ControlChairAxis, Double> values = new EnumMap<>(ControlChairAxis.class);
        for (com.brabefen.synaxis.foundation.input.ControlChairAxis axis : com.brabefen.synaxis.foundation.input.ControlChairAxis.VALUES) {
            // Internal axes beyond the API table have no API constant and are left out of the map.
            if (axis.ordinal() >= API_AXES.length) {
                continue;
            }
            // A null or short array gives 0.0 for the missing positions, so every mapped axis
            // still gets an entry. With a one-element array, only the axis of ordinal 0 takes the
            // array value and the rest read 0.0.
            double value = axes != null && axis.ordinal() < axes.length ? axes[axis.ordinal()] : 0.0D;
            values.put(API_AXES[axis.ordinal()], value);
        }
        return Collections.unmodifiableMap(values);
    }

    static ControlChairInputSnapshot snapshot(ControlChairSession session) {
        // The frame supplies the axes and held-button mask, and the session supplies everything
        // else; view yaw and pitch are narrowed to float to fit the API snapshot.
        ControlChairInputFrame frame = session.latestFrame();
        return snapshot(
                session.playerId(),
                session.chairPos(),
                session.acceptingInput(),
                session.viewMode(),
                (float) session.viewYaw(),
                (float) session.viewPitch(),
                session.thirdPersonView(),
                frame.axesCopy(),
                frame.heldButtonsMask(),
                session.tick()
        );
    }

    static ControlChairInputSnapshot snapshot(
            UUID playerId,
            WorldBlockPos chairPos,
            boolean acceptingInput,
            ViewRotationMode viewMode,
            float viewYaw,
            float viewPitch,
            boolean thirdPersonView,
            double[] axes,
            long heldButtonsMask,
            long tick
    ) {
        // The argument order differs from this method's parameters: acceptingInput moves after
        // thirdPersonView to line up with the snapshot constructor.
        return new ControlChairInputSnapshot(
                playerId,
                chairPos,
                viewMode,
                viewYaw,
                viewPitch,
                thirdPersonView,
                acceptingInput,
                apiAxes(axes),
                apiButtons(heldButtonsMask),
                tick
        );
    }
}
