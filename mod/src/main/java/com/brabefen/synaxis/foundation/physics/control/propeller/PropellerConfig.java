/*
 * Describes one propeller: whether it acts, the body-local point where thrust is applied, a
 * body-local direction, and multipliers that turn speed into thrust and torque. The compact
 * constructor cleans every input, so readers never see null vectors, a zero direction or
 * non-finite ratios.
 */
package com.brabefen.synaxis.foundation.physics.control.propeller;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record PropellerConfig(
        boolean active,
        Vector3dc forcePointLocal,
        Vector3dc directionLocal,
        double thrustRatio,
        double torqueRatio
) {
    private static final Vector3d ZERO = new Vector3d();
    private static final Vector3d FORWARD = new Vector3d(0.0, 0.0, 1.0);
    /**
     * Shared instance returned by disabled(): inactive, zero point, +Z direction, zero ratios.
     */
    private static final PropellerConfig DISABLED = new PropellerConfig(false, ZERO, FORWARD, 0.0, 0.0);

    public PropellerConfig {
        forcePointLocal = copyOrZero(forcePointLocal);
        directionLocal = normalizeOrForward(directionLocal);
        thrustRatio = finiteOrZero(thrustRatio);
        torqueRatio = finiteOrZero(torqueRatio);
    }

    public static PropellerConfig disabled() {
        return DISABLED;
    }

    private static Vector3d copyOrZero(Vector3dc value) {
        return value == null ? new Vector3d() : new Vector3d(value);
    }

    private static Vector3d normalizeOrForward(Vector3dc value) {
        Vector3d copied = value == null ? new Vector3d(FORWARD) : new Vector3d(value);
        // A squared length under 1e-12 cannot be normalized usefully, so it falls back to +Z; for
        // example (0,0,0) becomes (0,0,1).
        if (copied.lengthSquared() < 1.0e-12) {
            copied.set(FORWARD);
        }
        return copied.normalize();
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
