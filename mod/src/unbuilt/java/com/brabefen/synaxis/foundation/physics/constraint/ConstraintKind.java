/*
 * Classifies a ConstraintSpec into one of four kinds. The result feeds ConstraintEdge and serves
 * as the type tag stored in NBT.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

public enum ConstraintKind {
    FIXED,
    FREE,
    ROTARY,
    GENERIC;

    /**
     * Tests the four spec classes one after another. Any other spec class throws
     * IllegalArgumentException, so adding a spec type also needs a branch here.
     */
    public static ConstraintKind fromSpec(ConstraintSpec spec) {
        if (spec instanceof FixedConstraintSpec) {
            return FIXED;
        }
        if (spec instanceof FreeConstraintSpec) {
            return FREE;
        }
        if (spec instanceof GenericConstraintSpec) {
            return GENERIC;
        }
        if (spec instanceof RotaryConstraintSpec) {
            return ROTARY;
        }
        throw new IllegalArgumentException("Unsupported constraint spec: " + spec.getClass().getName());
    }
}
