/*
 * Joint kinds; the compiler maps each one to a different constraint spec.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

public enum LuaJointKind {
    FIXED,
    HINGE,
    SLIDER,
    GENERIC
}
