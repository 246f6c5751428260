/*
 * Control state of one player on one camera position: a fixed identity plus the latest view mode,
 * yaw, pitch and active flag, all written together by accept. Each field is volatile, so other
 * threads see each value, though not necessarily a consistent set of them.
 */
package com.brabefen.synaxis.foundation.camera;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.UUID;

public final class CameraSession {
    private final UUID playerId;
    private final WorldBlockPos cameraPos;
    /**
     * Set at construction, so a new session counts as freshly used before any input arrives.
     */
    private volatile long lastInputAtNanos = System.nanoTime();
    private volatile boolean active = true;
    private volatile ViewRotationMode mode = ViewRotationMode.FOLLOW_BODY;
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

    public ViewRotationMode mode() {
        return mode;
    }

    public double yaw() {
        return yaw;
    }

    public double pitch() {
        return pitch;
    }

    public void accept(ViewRotationMode mode, double yaw, double pitch, boolean active) {
        // A null mode falls back to FOLLOW_BODY, and every call refreshes the input timestamp.
        this.mode = mode == null ? ViewRotationMode.FOLLOW_BODY : mode;
        this.yaw = yaw;
        this.pitch = pitch;
        this.active = active;
        this.lastInputAtNanos = System.nanoTime();
    }
}
