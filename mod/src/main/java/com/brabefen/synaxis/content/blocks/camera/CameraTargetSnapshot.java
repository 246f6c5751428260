/*
 * A flat record of a target's state at one sequence number. It holds the kind, a validity flag,
 * the distance, and x/y/z components for position, velocity, hit point and omega, all as primitive
 * doubles. The compact constructor replaces a null kind with NONE and every non-finite number with
 * 0.0, so readers never get NaN or infinity from it.
 */
package com.brabefen.synaxis.content.blocks.camera;

public record CameraTargetSnapshot(
        long sequence,
        CameraTargetKind kind,
        boolean valid,
        double distance,
        double positionX,
        double positionY,
        double positionZ,
        double velocityX,
        double velocityY,
        double velocityZ,
        double hitX,
        double hitY,
        double hitZ,
        double omegaX,
        double omegaY,
        double omegaZ
) {
    /**
     * This placeholder has kind NONE, valid set to false and every numeric field zero.
     */
    public static final CameraTargetSnapshot EMPTY = new CameraTargetSnapshot(
            0,
            CameraTargetKind.NONE,
            false,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0
    );

    public CameraTargetSnapshot {
        kind = kind == null ? CameraTargetKind.NONE : kind;
        distance = finite(distance);
        positionX = finite(positionX);
        positionY = finite(positionY);
        positionZ = finite(positionZ);
        velocityX = finite(velocityX);
        velocityY = finite(velocityY);
        velocityZ = finite(velocityZ);
        hitX = finite(hitX);
        hitY = finite(hitY);
        hitZ = finite(hitZ);
        omegaX = finite(omegaX);
        omegaY = finite(omegaY);
        omegaZ = finite(omegaZ);
    }

    /**
     * Passes finite values through unchanged and turns NaN or either infinity into 0.0:
     * finite(Double.NaN) is 0.0, and finite(-3.5) is -3.5.
     */
    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
