/*
 * Provides the static geometry used for jet nozzles. It picks vertical and horizontal reference
 * directions for a block facing and converts directions to vectors. It also maps two vectoring
 * angles onto a horizontal, vertical and thrust basis, and inverts that mapping back into angles
 * and a magnitude carried by JetCommand. Angles are kept within ±π/2 throughout.
 */
package com.brabefen.synaxis.foundation.physics.control.jet;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Axis and local-basis mapping for jet nozzles. */
public final class JetVectoringMath {
    private static final double EPSILON = 1.0E-9;
    private static final double HALF_PI = Math.PI / 2.0;

    private JetVectoringMath() {
    }

    /**
     * Null and non-vertical facings use UP; UP uses NORTH and DOWN uses SOUTH, so the vertical
     * reference is never parallel to the facing.
     */
    public static Direction verticalDirection(final Direction facing) {
        if (facing == null) {
            return Direction.UP;
        }
        if (facing.getAxis() != Direction.Axis.Y) {
            return Direction.UP;
        }
        return facing == Direction.UP ? Direction.NORTH : Direction.SOUTH;
    }

    /**
     * Rotates the vertical reference counter-clockwise about the facing's axis, with a null facing
     * treated as SOUTH, giving a direction perpendicular to both.
     */
    public static Direction horizontalDirection(final Direction facing) {
        final Direction vertical = verticalDirection(facing);
        final Direction axisFacing = facing == null ? Direction.SOUTH : facing;
        return vertical.getCounterClockWise(axisFacing.getAxis());
    }

    /**
     * A null direction yields the zero vector.
     */
    public static Vector3d directionVector(final Direction direction) {
        if (direction == null) {
            return new Vector3d();
        }
        return new Vector3d(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public static Vector3d thrustDirection(
            final double horizontalAngle,
            final double verticalAngle,
            final Vector3dc basisHorizontal,
            final Vector3dc basisVertical,
            final Vector3dc basisThrust
    ) {
        // The weights (sin h, sin v·cos h, cos v·cos h) form a unit vector, so an orthonormal
        // basis gives a unit direction; h 0 and v π/6 give weights (0, 0.5, 0.866).
        final double h = sanitizeAngle(horizontalAngle);
        final double v = sanitizeAngle(verticalAngle);
        final double sh = Math.sin(h);
        final double sv = Math.sin(v) * Math.cos(h);
        final double st = Math.cos(v) * Math.cos(h);
        final Vector3d direction = new Vector3d()
                .fma(sh, basisHorizontal)
                .fma(sv, basisVertical)
                .fma(st, basisThrust);
        // If the blend collapses, for example with all-zero bases, the thrust axis is returned
        // without normalizing.
        if (direction.lengthSquared() < EPSILON) {
            return new Vector3d(basisThrust);
        }
        return direction.normalize();
    }

    /**
     * Inverts thrustDirection for the standard basis: x = sin h gives h, y / cos h = sin v gives
     * v, and the length becomes thrust. For example (0, 0.5, 0.866) gives h 0, v about π/6 and
     * thrust 1. Null, zero or non-finite length returns ZERO.
     */
    public static JetCommand decomposeThrustVector(final Vector3dc hvtVector) {
        if (hvtVector == null) {
            return JetCommand.ZERO;
        }
        final Vector3d vector = new Vector3d(hvtVector);
        final double scale = vector.length();
        if (!Double.isFinite(scale) || scale < EPSILON) {
            return JetCommand.ZERO;
        }
        final Vector3d normalized = vector.div(scale, new Vector3d());
        final double horizontal = Math.asin(Mth.clamp(normalized.x(), -1.0, 1.0));
        final double cosHorizontal = Math.cos(horizontal);
        // asin returns values in ±π/2, so cos h is never negative; only a near-zero cosine is
        // replaced by ±1e-9 to avoid dividing by zero, and the ratio is then clamped into asin's
        // domain.
        final double safeCosHorizontal = Math.abs(cosHorizontal) < EPSILON
                ? Math.copySign(EPSILON, cosHorizontal == 0.0 ? 1.0 : cosHorizontal)
                : cosHorizontal;
        final double vertical = Math.asin(Mth.clamp(normalized.y() / safeCosHorizontal, -1.0, 1.0));
        // The z component is never read, so a vector pointing backward along the thrust axis maps
        // to the same angles as its forward mirror.
        return new JetCommand(sanitizeAngle(horizontal), sanitizeAngle(vertical), scale);
    }

    private static double sanitizeAngle(final double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Mth.clamp(value, -HALF_PI, HALF_PI);
    }

    /** Inverse of thrustDirection: vectoring angles plus thrust magnitude. */
    public record JetCommand(double horizontalAngle, double verticalAngle, double thrust) {
        /**
         * Zero angles and zero thrust, returned for null, zero-length or non-finite input.
         */
        public static final JetCommand ZERO = new JetCommand(0.0, 0.0, 0.0);
    }
}
