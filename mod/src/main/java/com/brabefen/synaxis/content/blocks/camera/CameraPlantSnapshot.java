/*
 * Immutable record of one camera's view state at a given sequence. It holds the rotation mode,
 * view and local yaw and pitch, the world forward direction, and whether the view ray hit
 * something and at what distance.
 */
package com.brabefen.synaxis.content.blocks.camera;

import com.brabefen.synaxis.foundation.camera.ViewRotationMode;

import org.joml.Vector3d;

public record CameraPlantSnapshot(
        long sequence,
        boolean active,
        ViewRotationMode viewMode,
        double viewYaw,
        double viewPitch,
        double localYaw,
        double localPitch,
        double worldForwardX,
        double worldForwardY,
        double worldForwardZ,
        boolean hit,
        double distance
) {
    /**
     * The inactive default uses FOLLOW_BODY, zero angles, a forward direction of (0,0,1) and no
     * hit.
     */
    public static final CameraPlantSnapshot EMPTY = new CameraPlantSnapshot(
            0L,
            false,
            ViewRotationMode.FOLLOW_BODY,
            0d,
            0d,
            0d,
            0d,
            0d,
            0d,
            1d,
            false,
            0d
    );

    /**
     * Each call builds a new mutable vector, so callers can change it without touching the record.
     */
    public Vector3d worldForward() {
        return new Vector3d(worldForwardX, worldForwardY, worldForwardZ);
    }
}
