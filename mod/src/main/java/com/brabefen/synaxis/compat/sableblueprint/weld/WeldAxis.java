/*
 * Names the three local axes; vector() builds a new unit vector along the chosen one on each call,
 * so callers may modify it.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

import org.joml.Vector3d;

public enum WeldAxis {
    X,
    Y,
    Z;

    public Vector3d vector() {
        return switch (this) {
            case X -> new Vector3d(1.0D, 0.0D, 0.0D);
            case Y -> new Vector3d(0.0D, 1.0D, 0.0D);
            case Z -> new Vector3d(0.0D, 0.0D, 1.0D);
        };
    }
}
