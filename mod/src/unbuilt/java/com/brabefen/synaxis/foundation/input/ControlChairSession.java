/*
 * Per-player state for one bound chair: an input timeline plus the latest view angles, perspective
 * and input-acceptance flag. The fields are volatile, so values written by the thread applying
 * deltas are visible to readers on other threads.
 */
package com.brabefen.synaxis.foundation.input;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.UUID;

public final class ControlChairSession {
    private final UUID playerId;
    private final WorldBlockPos chairPos;
    private final ControlChairInputTimeline timeline = new ControlChairInputTimeline();
    private volatile long lastInputAtNanos = System.nanoTime();
    private volatile boolean acceptingInput = true;
    private volatile boolean thirdPersonView;
    private volatile double viewYaw;
    private volatile double viewPitch;

    public ControlChairSession(UUID playerId, WorldBlockPos chairPos) {
        this.playerId = playerId;
        this.chairPos = chairPos;
    }

    public UUID playerId() {
        return playerId;
    }

    public WorldBlockPos chairPos() {
        return chairPos;
    }

    public long lastInputAtNanos() {
        return lastInputAtNanos;
    }

    public boolean acceptingInput() {
        return acceptingInput;
    }

    public boolean thirdPersonView() {
        return thirdPersonView;
    }

    public double viewYaw() {
        return viewYaw;
    }

    public double viewPitch() {
        return viewPitch;
    }

    public void accept(ControlChairInputDelta delta) {
        this.acceptingInput = delta.acceptingInput();
        this.thirdPersonView = delta.thirdPersonView();
        this.viewYaw = delta.viewYaw();
        this.viewPitch = delta.viewPitch();
        timeline.apply(delta);
        // Stamped after the timeline update, so it records when this method finished applying the
        // delta.
        lastInputAtNanos = System.nanoTime();
    }

    public ControlChairInputFrame latestFrame() {
        // Does not clear pressed or released bits; pollFrame consumes them once.
        return timeline.snapshot();
    }

    public ControlChairInputFrame pollFrame() {
        return timeline.snapshotAndClearTransient();
    }

    public void resetInput() {
        timeline.reset();
        // Input stays off until the next delta, whose acceptingInput defaults to true.
        acceptingInput = false;
        lastInputAtNanos = System.nanoTime();
    }
}
