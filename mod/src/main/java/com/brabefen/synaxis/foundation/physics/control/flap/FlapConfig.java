/*
 * Holds one flap's parameters as an immutable record. The compact constructor copies the center,
 * normalizes the three direction vectors with fixed fallback axes, and floors lift and drag at
 * zero, so FlapControl always reads unit axes and non-negative coefficients. The shared disabled
 * instance passes zero vectors, which the constructor replaces with those default axes.
 */
package com.brabefen.synaxis.foundation.physics.control.flap;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Immutable flap parameters authored in body model coordinates. */
public record FlapConfig(
        boolean active,
        Vector3dc flapCenterLocal,
        Vector3dc baseNormalLocal,
        Vector3dc angleAxisLocal,
        Vector3dc tiltAxisLocal,
        double offsetDegrees,
        double lift,
        double drag,
        boolean legacyAerodynamics
) {
    private static final Vector3dc ZERO = new Vector3d();
    private static final FlapConfig DISABLED = new FlapConfig(
            false,
            ZERO,
            ZERO,
            ZERO,
            ZERO,
            0.0,
            0.0,
            0.0,
            true
    );

    public FlapConfig {
        // Copying keeps later changes to a caller's mutable vector out of the record; null becomes
        // the origin.
        flapCenterLocal = copy(flapCenterLocal);
        baseNormalLocal = normalizeOr(baseNormalLocal, 0.0, 1.0, 0.0);
        angleAxisLocal = normalizeOr(angleAxisLocal, 0.0, 0.0, 1.0);
        tiltAxisLocal = normalizeOr(tiltAxisLocal, 1.0, 0.0, 0.0);
        // Negative coefficients are floored, so a lift of -2.0 is stored as 0.0.
        lift = Math.max(0.0, lift);
        drag = Math.max(0.0, drag);
    }

    public static FlapConfig disabled() {
        return DISABLED;
    }

    private static Vector3d copy(final Vector3dc value) {
        return value == null ? new Vector3d() : new Vector3d(value);
    }

    private static Vector3d normalizeOr(
            final Vector3dc value,
            final double x,
            final double y,
            final double z
    ) {
        final Vector3d copy = value == null ? new Vector3d(x, y, z) : new Vector3d(value);
        // A null vector, or one with squared length under 1e-12, falls back to the given default
        // so normalize never divides by zero; for example (0,0,0) with default (0,1,0) yields
        // (0,1,0).
        if (copy.lengthSquared() < 1e-12) {
            copy.set(x, y, z);
        }
        return copy.normalize();
    }
}
