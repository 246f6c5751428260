/*
 * Holds one player's camera view: which camera block it drives, the latest yaw and pitch, whether
 * input is active, and when input last arrived. Each field is volatile on its own, so another
 * thread sees every write, though a reader may mix values from two updates.
 */
package com.brabefen.synaxis.foundation.camera;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.UUID;

public final class CameraSession {
    private final UUID playerId;
    private final WorldBlockPos cameraPos;
    /**
     * System.nanoTime value, meaningful only when compared with another nanoTime reading, such as
     * measuring idle time.
     */
    private volatile long lastInputAtNanos = System.nanoTime();
    private volatile boolean active = true;
    private volatile double yaw;
    private volatile double pitch;

    public CameraSession(UUID playerId, WorldBlockPos cameraPos) {
        this.playerId = playerId;
        this.cameraPos = cameraPos;
    }

    public UUID playerId() {
        return playerId;
    }

    public WorldBlockPos cameraPos() {
        return cameraPos;
    }

    public long lastInputAtNanos() {
        return lastInputAtNanos;
    }

    public boolean active() {
        return active;
    }

    public double yaw() {
        return yaw;
    }

    public double pitch() {
        return pitch;
    }

    public void accept(double yaw, double pitch, boolean active) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.active = active;
        // Stamped last, after the view values it describes.
        this.lastInputAtNanos = System.nanoTime();
    }
}
