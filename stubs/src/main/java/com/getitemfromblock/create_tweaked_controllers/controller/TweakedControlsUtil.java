// Stand-in for Create Tweaked Controllers' com.getitemfromblock.create_tweaked_controllers.controller.TweakedControlsUtil: a plain replacement written from this program's callers.
package com.getitemfromblock.create_tweaked_controllers.controller;

/** The active controller profile of the client (null when no controller is bound). */
public final class TweakedControlsUtil {
    public static Profile profile;

    private TweakedControlsUtil() {
    }

    /** Current axis values of one controller: sticks in [-1, 1], triggers in [-1, 1] (released = -1). */
    public static class Profile {
        private final float[] axes = new float[ControllerRedstoneOutput.AXIS_COUNT];

        public float GetAxis(int index) {
            return index >= 0 && index < axes.length ? axes[index] : 0;
        }

        public void SetAxis(int index, float value) {
            if (index >= 0 && index < axes.length) {
                axes[index] = value;
            }
        }
    }
}
