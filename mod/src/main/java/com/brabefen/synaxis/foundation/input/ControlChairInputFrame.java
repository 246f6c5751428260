/*
 * Immutable snapshot of control chair input: a sequence number, one value per axis indexed by axis
 * ordinal, held, pressed and released button bitmasks tested against each button's mask, and a
 * capture time.
 */
package com.brabefen.synaxis.foundation.input;

public record ControlChairInputFrame(
        long sequence,
        double[] axes,
        long heldButtonsMask,
        long pressedButtonsMask,
        long releasedButtonsMask,
        long capturedAtNanos
) {
    /**
     * Must stay above EMPTY, because static fields initialise in order and EMPTY's constructor
     * clones this array.
     */
    private static final double[] EMPTY_AXES = new double[ControlChairAxis.VALUES.length];
    private static final ControlChairInputFrame EMPTY = new ControlChairInputFrame(0L, EMPTY_AXES, 0L, 0L, 0L, 0L);

    public ControlChairInputFrame {
        // A null array becomes all-zero axes, and a given array is copied so the caller cannot
        // change the frame later.
        axes = axes == null ? EMPTY_AXES.clone() : axes.clone();
    }

    public static ControlChairInputFrame empty() {
        return EMPTY;
    }

    public double axis(ControlChairAxis axis) {
        return axes[axis.ordinal()];
    }

    public boolean held(ControlChairButton button) {
        return (heldButtonsMask & button.mask()) != 0L;
    }

    public boolean pressed(ControlChairButton button) {
        return (pressedButtonsMask & button.mask()) != 0L;
    }

    public boolean released(ControlChairButton button) {
        return (releasedButtonsMask & button.mask()) != 0L;
    }

    public double[] axesCopy() {
        return axes.clone();
    }
}
