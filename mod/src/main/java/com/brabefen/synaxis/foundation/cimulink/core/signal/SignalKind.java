/*
 * Lists the kinds of value a port can carry. SignalType and SignalValue each report one, and
 * comparing kinds is the first check in SignalType.accepts.
 */
package com.brabefen.synaxis.foundation.cimulink.core.signal;

public enum SignalKind {
    REAL,
    BOOLEAN,
    VEC3,
    QUATERNION,
    POSE,
    TWIST,
    BUNDLE
}
