/*
 * Joint kinds a weld can take, with checks for which kinds need an axis or allow contacts, and
 * cyclic stepping in which GIMBAL.next() wraps round to FIXED.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

public enum WeldConstraintMode {
    FIXED,
    HINGE,
    SLIDER,
    GIMBAL;

    public boolean requiresAxis() {
        return this == HINGE || this == SLIDER;
    }

    public boolean supportsContactToggle() {
        return this != FIXED;
    }

    public WeldConstraintMode next() {
        WeldConstraintMode[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
