/*
 * Lists the supported constraint shapes and maps a spec object to its kind by checking its runtime
 * class.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import com.brabefen.synaxis.foundation.physics.constraint.spec.ConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.FixedConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.FreeConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.GenericConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.NoContactConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.RotaryConstraintSpec;

public enum ConstraintKind {
    FIXED,
    FREE,
    NO_CONTACT,
    ROTARY,
    GENERIC;

    /**
     * Checks instanceof in order: fixed, free, no-contact, generic, rotary. The first match wins.
     * A spec matching none of these throws IllegalArgumentException. A null spec fails every test
     * and then throws NullPointerException from getClass.
     */
    public static ConstraintKind fromSpec(ConstraintSpec spec) {
        if (spec instanceof FixedConstraintSpec) {
            return FIXED;
        }
        if (spec instanceof FreeConstraintSpec) {
            return FREE;
        }
        if (spec instanceof NoContactConstraintSpec) {
            return NO_CONTACT;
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
