/*
 * Holds one jet nozzle's parameters as an immutable record. The compact constructor copies every
 * vector: null becomes zero for the center and the two side axes, a null or near-zero thrust axis
 * becomes +Z, and maxThrust is floored at zero. The basis vectors are copied but not normalized.
 * JetControl reads these values on each step.
 */
package com.brabefen.synaxis.foundation.physics.control.jet;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Immutable nozzle parameters authored in body model coordinates. */
public record JetConfig(
        boolean active,
        Vector3dc nozzleCenterLocal,
        Vector3dc basisHorizontalLocal,
        Vector3dc basisVerticalLocal,
        Vector3dc basisThrustLocal,
        boolean vectoringEnabled,
        double maxThrust,
        boolean allowReverseThrust
) {
    private static final Vector3d ZERO = new Vector3d();
    private static final Vector3d FORWARD = new Vector3d(0.0, 0.0, 1.0);

    /**
     * Inactive, with zero max thrust, reverse thrust allowed and a +Z thrust axis.
     */
    public static final JetConfig DISABLED = new JetConfig(
            false,
            ZERO,
            ZERO,
            ZERO,
            FORWARD,
            false,
            0.0,
            true
    );

    public JetConfig {
        nozzleCenterLocal = copyOrZero(nozzleCenterLocal);
        basisHorizontalLocal = copyOrZero(basisHorizontalLocal);
        basisVerticalLocal = copyOrZero(basisVerticalLocal);
        // Only the thrust axis gets a non-zero fallback, because thrustDirection returns that axis
        // unchanged when the blended direction collapses.
        basisThrustLocal = copyOrForward(basisThrustLocal);
        maxThrust = Math.max(0.0, maxThrust);
    }

    public static JetConfig disabled() {
        return DISABLED;
    }

    private static Vector3d copyOrZero(final Vector3dc value) {
        return value == null ? new Vector3d() : new Vector3d(value);
    }

    private static Vector3d copyOrForward(final Vector3dc value) {
        final Vector3d copy = value == null ? new Vector3d(FORWARD) : new Vector3d(value);
        // A squared length under 1e-12 counts as zero, so (0,0,1e-7), with squared length 1e-14,
        // becomes (0,0,1).
        return copy.lengthSquared() < 1e-12 ? new Vector3d(FORWARD) : copy;
    }
}
