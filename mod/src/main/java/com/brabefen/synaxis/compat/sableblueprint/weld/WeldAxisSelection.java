/*
 * Pairs a body frame with one of its axes; a null in either part fails construction with a
 * NullPointerException.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

import java.util.Objects;

public record WeldAxisSelection(WeldAxisFrame frame, WeldAxis axis) {
    public WeldAxisSelection {
        frame = Objects.requireNonNull(frame, "frame");
        axis = Objects.requireNonNull(axis, "axis");
    }
}
