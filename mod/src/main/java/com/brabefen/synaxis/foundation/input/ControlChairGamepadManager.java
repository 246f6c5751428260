/*
 * Finds the first GLFW joystick slot that reports data and publishes its button and axis state as
 * a snapshot held in a volatile field. A joystick with a gamepad mapping is read in the standard
 * gamepad layout, so array indices equal the GLFW gamepad constants. Any other joystick has its
 * raw button and axis arrays copied at whatever length the device reports. When no slot yields
 * data, a disconnected snapshot replaces the previous one. The label helpers turn indices into
 * display text and fall back to numbered names for indices outside the gamepad layout.
 */
package com.brabefen.synaxis.foundation.input;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;

public final class ControlChairGamepadManager {
    /**
     * Scratch buffer reused by every poll; its values are copied into fresh arrays before
     * publishing, so readers never see this buffer.
     */
    private static final GLFWGamepadState GLFW_STATE = GLFWGamepadState.create();
    /**
     * Replaced as a whole on each poll and never changed in place here, so a reader gets one
     * consistent set of arrays.
     */
    private static volatile Snapshot snapshot = Snapshot.disconnected();

    private ControlChairGamepadManager() {
    }

    public static void poll() {
        // Slots are scanned in order and the first one that yields data wins, so any later
        // joysticks are ignored while an earlier one responds.
        for (int joystick = GLFW.GLFW_JOYSTICK_1; joystick <= GLFW.GLFW_JOYSTICK_LAST; joystick++) {
            if (!GLFW.glfwJoystickPresent(joystick)) {
                continue;
            }

            // If the mapping lookup fails, glfwGetGamepadState returns false and the joystick
            // falls through to the raw path below.
            if (GLFW.glfwJoystickIsGamepad(joystick) && GLFW.glfwGetGamepadState(joystick, GLFW_STATE)) {
                // Sized LAST + 1 so that every gamepad button and axis constant is a valid index.
                boolean[] buttons = new boolean[GLFW.GLFW_GAMEPAD_BUTTON_LAST + 1];
                float[] axes = new float[GLFW.GLFW_GAMEPAD_AXIS_LAST + 1];

                for (int button = 0; button < buttons.length; button++) {
                    buttons[button] = GLFW_STATE.buttons(button) == GLFW.GLFW_PRESS;
                }
                for (int axis = 0; axis < axes.length; axis++) {
                    axes[axis] = GLFW_STATE.axes(axis);
                }

                snapshot = new Snapshot(
                    true,
                    true,
                    joystick,
                    GLFW.glfwGetGamepadName(joystick),
                    buttons,
                    axes
                );
                return;
            }

            ByteBuffer rawButtons = GLFW.glfwGetJoystickButtons(joystick);
            FloatBuffer rawAxes = GLFW.glfwGetJoystickAxes(joystick);
            // Both buffers null means GLFW gave no data for this slot, so the scan moves on to the
            // next one.
            if (rawButtons == null && rawAxes == null) {
                continue;
            }

            // A null buffer becomes a zero-length array, so buttonDown and axisValue on that side
            // return false and 0.
            boolean[] buttons = new boolean[rawButtons == null ? 0 : rawButtons.remaining()];
            float[] axes = new float[rawAxes == null ? 0 : rawAxes.remaining()];
            for (int button = 0; button < buttons.length; button++) {
                // Absolute get(index) leaves the buffer position unchanged.
                buttons[button] = rawButtons.get(button) == GLFW.GLFW_PRESS;
            }
            for (int axis = 0; axis < axes.length; axis++) {
                axes[axis] = rawAxes.get(axis);
            }

            snapshot = new Snapshot(
                true,
                false,
                joystick,
                GLFW.glfwGetJoystickName(joystick),
                buttons,
                axes
            );
            return;
        }

        // Reached only when no slot produced data, so a previously connected snapshot does not
        // linger.
        snapshot = Snapshot.disconnected();
    }

    public static Snapshot snapshot() {
        return snapshot;
    }

    /**
     * Indices outside the named set fall back to a numbered label, e.g. 20 gives "Pad Button 20",
     * which covers raw joysticks with extra buttons.
     */
    public static String buttonLabel(int button) {
        return switch (button) {
            case GLFW.GLFW_GAMEPAD_BUTTON_A -> "Pad A";
            case GLFW.GLFW_GAMEPAD_BUTTON_B -> "Pad B";
            case GLFW.GLFW_GAMEPAD_BUTTON_X -> "Pad X";
            case GLFW.GLFW_GAMEPAD_BUTTON_Y -> "Pad Y";
            case GLFW.GLFW_GAMEPAD_BUTTON_LEFT_BUMPER -> "Pad LB";
            case GLFW.GLFW_GAMEPAD_BUTTON_RIGHT_BUMPER -> "Pad RB";
            case GLFW.GLFW_GAMEPAD_BUTTON_BACK -> "Pad Back";
            case GLFW.GLFW_GAMEPAD_BUTTON_START -> "Pad Start";
            case GLFW.GLFW_GAMEPAD_BUTTON_GUIDE -> "Pad Guide";
            case GLFW.GLFW_GAMEPAD_BUTTON_LEFT_THUMB -> "Pad LS";
            case GLFW.GLFW_GAMEPAD_BUTTON_RIGHT_THUMB -> "Pad RS";
            case GLFW.GLFW_GAMEPAD_BUTTON_DPAD_UP -> "Pad Up";
            case GLFW.GLFW_GAMEPAD_BUTTON_DPAD_RIGHT -> "Pad Right";
            case GLFW.GLFW_GAMEPAD_BUTTON_DPAD_DOWN -> "Pad Down";
            case GLFW.GLFW_GAMEPAD_BUTTON_DPAD_LEFT -> "Pad Left";
            default -> "Pad Button " + button;
        };
    }

    public static String axisLabel(int axis) {
        return switch (axis) {
            case GLFW.GLFW_GAMEPAD_AXIS_LEFT_X -> "Pad LX";
            case GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y -> "Pad LY";
            case GLFW.GLFW_GAMEPAD_AXIS_RIGHT_X -> "Pad RX";
            case GLFW.GLFW_GAMEPAD_AXIS_RIGHT_Y -> "Pad RY";
            case GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER -> "Pad LT";
            case GLFW.GLFW_GAMEPAD_AXIS_RIGHT_TRIGGER -> "Pad RT";
            default -> "Pad Axis " + axis;
        };
    }

    /**
     * The accessors hand out the stored arrays themselves; copy() gives arrays that are
     * independent of this snapshot.
     */
    public record Snapshot(
        boolean connected,
        boolean mappedGamepad,
        int joystickId,
        @Nullable String name,
        boolean[] buttons,
        float[] axes
    ) {
        /**
         * Id -1 and empty arrays, so every button reads as up and every axis reads as 0.
         */
        public static Snapshot disconnected() {
            return new Snapshot(false, false, -1, null, new boolean[0], new float[0]);
        }

        public boolean buttonDown(int button) {
            // Out-of-range indices return false rather than throwing; e.g. a raw joystick with 4
            // buttons answers false for button 10.
            return button >= 0 && button < buttons.length && buttons[button];
        }

        public float axisValue(int axis) {
            // Out-of-range axes read as 0, the same value an idle stick reports.
            return axis >= 0 && axis < axes.length ? axes[axis] : 0.0F;
        }

        public Snapshot copy() {
            return new Snapshot(
                connected,
                mappedGamepad,
                joystickId,
                name,
                Arrays.copyOf(buttons, buttons.length),
                Arrays.copyOf(axes, axes.length)
            );
        }

        @Override
        public @Nullable String name() {
            return name;
        }
    }
}
