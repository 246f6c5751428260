/*
 * Immutable record of one camera reading: a sequence number, an active flag, local yaw and pitch,
 * a world forward direction held as three doubles, and a hit flag with a distance.
 */
package com.brabefen.synaxis.content.blocks.camera;

import org.joml.Vector3d;

public record CameraPlantSnapshot(
        long sequence,
        boolean active,
        double localYaw,
        double localPitch,
        double worldForwardX,
        double worldForwardY,
        double worldForwardZ,
        boolean hit,
        double distance
) {

    /**
     * EMPTY is inactive and points along +Z, the resolver's fallback forward.
     */
    public static final CameraPlantSnapshot EMPTY = new CameraPlantSnapshot(
            0L,
            false,
            0.0,
            0.0,
            0.0,
            0.0,
            1.0,
            false,
            0.0
    );

    public Vector3d worldForward() {
        return new Vector3d(worldForwardX, worldForwardY, worldForwardZ);
    }
}
