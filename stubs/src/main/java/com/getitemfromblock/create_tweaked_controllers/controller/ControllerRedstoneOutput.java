// Stand-in for Create Tweaked Controllers' com.getitemfromblock.create_tweaked_controllers.controller.ControllerRedstoneOutput: a plain replacement written from this program's callers.
package com.getitemfromblock.create_tweaked_controllers.controller;

/** The 15 button states and 6 axes of a tweaked controller, packed into bits for sending. */
public class ControllerRedstoneOutput {
    public static final int BUTTON_COUNT = 15;
    public static final int AXIS_COUNT = 6;

    public final Boolean[] buttons = new Boolean[BUTTON_COUNT];
    /** Axis values, 0 to 15 each (4 bits). */
    public final byte[] axis = new byte[AXIS_COUNT];

    public ControllerRedstoneOutput() {
        java.util.Arrays.fill(buttons, Boolean.FALSE);
    }

    /** Bit i of the packed value is button i. */
    public short EncodeButtons() {
        int packed = 0;
        for (int i = 0; i < BUTTON_COUNT; i++) {
            if (Boolean.TRUE.equals(buttons[i])) {
                packed |= 1 << i;
            }
        }
        return (short) packed;
    }

    public void DecodeButtons(short packed) {
        for (int i = 0; i < BUTTON_COUNT; i++) {
            buttons[i] = (packed & (1 << i)) != 0;
        }
    }

    /** Four bits per axis, axis i in bits 4i to 4i+3. */
    public int EncodeAxis() {
        int packed = 0;
        for (int i = 0; i < AXIS_COUNT; i++) {
            packed |= (axis[i] & 0xF) << (4 * i);
        }
        return packed;
    }

    public void DecodeAxis(int packed) {
        for (int i = 0; i < AXIS_COUNT; i++) {
            axis[i] = (byte) ((packed >> (4 * i)) & 0xF);
        }
    }
}
