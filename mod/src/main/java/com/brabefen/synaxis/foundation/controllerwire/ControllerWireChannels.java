/*
 * Defines the channel names for control chairs and tweakerminals and builds each device's full,
 * ordered channel list. Axis channels come in +/- pairs. Button channels are generated: chair
 * buttons from their serialized names, tweakerminal buttons as "b" plus an index.
 */
package com.brabefen.synaxis.foundation.controllerwire;

import com.brabefen.synaxis.foundation.input.ControlChairButton;

import java.util.ArrayList;
import java.util.List;

public final class ControllerWireChannels {
    public static final String YAW_POSITIVE = "yaw+";
    public static final String YAW_NEGATIVE = "yaw-";
    public static final String PITCH_POSITIVE = "pitch+";
    public static final String PITCH_NEGATIVE = "pitch-";
    public static final String ROLL_POSITIVE = "roll+";
    public static final String ROLL_NEGATIVE = "roll-";
    public static final String THRUST_POSITIVE = "thrust+";
    public static final String THRUST_NEGATIVE = "thrust-";
    public static final String OCCUPIED = "occupied";
    public static final String ACCEPTING_INPUT = "accepting_input";
    public static final String THIRD_PERSON = "third_person";
    /**
     * Order is fixed: the eleven named channels above, then one per ControlChairButton.VALUES
     * entry in that order.
     */
    public static final List<String> CONTROL_CHAIR = createControlChairChannels();

    // ── Tweakerminal ──────────────────────────────────────────────────────────
    public static final String TWEAKERMINAL_LX_POSITIVE = "lx+";
    public static final String TWEAKERMINAL_LX_NEGATIVE = "lx-";
    public static final String TWEAKERMINAL_LY_POSITIVE = "ly+";
    public static final String TWEAKERMINAL_LY_NEGATIVE = "ly-";
    public static final String TWEAKERMINAL_RX_POSITIVE = "rx+";
    public static final String TWEAKERMINAL_RX_NEGATIVE = "rx-";
    public static final String TWEAKERMINAL_RY_POSITIVE = "ry+";
    public static final String TWEAKERMINAL_RY_NEGATIVE = "ry-";
    public static final String TWEAKERMINAL_LT = "lt";
    public static final String TWEAKERMINAL_RT = "rt";
    public static final String TWEAKERMINAL_LINKED = "linked";
    /**
     * Eleven named channels plus fifteen buttons, 26 entries in all.
     */
    public static final List<String> TWEAKERMINAL = createTweakerminalChannels();

    private ControllerWireChannels() {
    }

    /**
     * A chair button's channel is its serialized name.
     */
    public static String button(ControlChairButton button) {
        return button.serializedName();
    }

    /**
     * There is no range check, so any int works, e.g. 3 gives "b3", though the list below holds
     * only b0 to b14.
     */
    public static String tweakerminalButton(int button) {
        return "b" + button;
    }

    private static List<String> createControlChairChannels() {
        List<String> channels = new ArrayList<>();
        channels.add(YAW_POSITIVE);
        channels.add(YAW_NEGATIVE);
        channels.add(PITCH_POSITIVE);
        channels.add(PITCH_NEGATIVE);
        channels.add(ROLL_POSITIVE);
        channels.add(ROLL_NEGATIVE);
        channels.add(THRUST_POSITIVE);
        channels.add(THRUST_NEGATIVE);
        channels.add(OCCUPIED);
        channels.add(ACCEPTING_INPUT);
        channels.add(THIRD_PERSON);
        for (ControlChairButton button : ControlChairButton.VALUES)
            channels.add(button(button));
        // List.copyOf returns an unmodifiable list, so callers cannot change the shared static
        // list.
        return List.copyOf(channels);
    }

    private static List<String> createTweakerminalChannels() {
        List<String> channels = new ArrayList<>();
        channels.add(TWEAKERMINAL_LX_POSITIVE);
        channels.add(TWEAKERMINAL_LX_NEGATIVE);
        channels.add(TWEAKERMINAL_LY_POSITIVE);
        channels.add(TWEAKERMINAL_LY_NEGATIVE);
        channels.add(TWEAKERMINAL_RX_POSITIVE);
        channels.add(TWEAKERMINAL_RX_NEGATIVE);
        channels.add(TWEAKERMINAL_RY_POSITIVE);
        channels.add(TWEAKERMINAL_RY_NEGATIVE);
        channels.add(TWEAKERMINAL_LT);
        channels.add(TWEAKERMINAL_RT);
        channels.add(TWEAKERMINAL_LINKED);
        // Indices 0 through 14 yield b0 to b14.
        for (int b = 0; b < 15; b++)
            channels.add(tweakerminalButton(b));
        return List.copyOf(channels);
    }
}
