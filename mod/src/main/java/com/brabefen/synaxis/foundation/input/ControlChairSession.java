/*
 * Holds per-player state for one control chair: its position, a timeline of control input, and the
 * latest camera view settings. These are kept in volatile fields so other threads can read them.
 * acceptControls feeds deltas into the timeline, and acceptView applies view updates in sequence
 * order. latestFrame and pollFrame read the resulting frame. resetInput returns the session to an
 * idle state that does not accept input.
 */
package com.brabefen.synaxis.foundation.input;

import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.UUID;

public final class ControlChairSession {
    private final UUID playerId;
    private final WorldBlockPos chairPos;
    private final ControlChairInputTimeline timeline = new ControlChairInputTimeline();
    /**
     * Set at construction, so a new session counts as having just received input; nanoTime values
     * are only meaningful as differences.
     */
    private volatile long lastInputAtNanos = System.nanoTime();
    private volatile long tick;
    private volatile long lastViewSequence;
    private volatile boolean viewActive;
    /**
     * Stays true until the first control delta or resetInput replaces it.
     */
    private volatile boolean acceptingInput = true;
    private volatile boolean thirdPersonView;
    private volatile ViewRotationMode viewMode = ViewRotationMode.FOLLOW_BODY;
    private volatile double viewYaw;
    private volatile double viewPitch;

    public ControlChairSession(UUID playerId, WorldBlockPos chairPos) {
        this(playerId, chairPos, 0L);
    }

    public ControlChairSession(UUID playerId, WorldBlockPos chairPos, long tick) {
        this.playerId = playerId;
        this.chairPos = chairPos;
        this.tick = tick;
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

    public long tick() {
        return tick;
    }

    public boolean viewActive() {
        return viewActive;
    }

    public boolean thirdPersonView() {
        // Hides a third-person flag left over from an earlier active view once the view turns off.
        return viewActive && thirdPersonView;
    }

    public ViewRotationMode viewMode() {
        return viewMode;
    }

    public double viewYaw() {
        return viewYaw;
    }

    public double viewPitch() {
        return viewPitch;
    }

    public void accept(ControlChairInputDelta delta) {
        acceptControls(delta);
    }

    public void acceptControls(ControlChairInputDelta delta) {
        acceptControls(delta, delta.sequence());
    }

    public void acceptControls(ControlChairInputDelta delta, long tick) {
        // The four fields are written one after another, not as one atomic update.
        acceptingInput = delta.acceptingInput();
        timeline.apply(delta);
        this.tick = tick;
        lastInputAtNanos = System.nanoTime();
    }

    public void acceptView(ControlChairViewInput input) {
        acceptView(input, input.sequence());
    }

    public void acceptView(ControlChairViewInput input, long tick) {
        // Equal sequences are still applied: after 7, another 7 is taken but 6 is ignored. Since
        // lastViewSequence starts at 0, negative sequences are ignored from the start.
        if (input.sequence() < lastViewSequence) {
            return;
        }
        lastViewSequence = input.sequence();
        viewActive = input.active();
        // An inactive update changes only viewActive, so mode, yaw and pitch keep their last
        // active values.
        if (viewActive) {
            thirdPersonView = input.thirdPersonView();
            viewMode = input.mode();
            viewYaw = input.yaw();
            viewPitch = input.pitch();
        }
        this.tick = tick;
        lastInputAtNanos = System.nanoTime();
    }

    public ControlChairInputFrame latestFrame() {
        return timeline.snapshot();
    }

    public ControlChairInputFrame pollFrame() {
        // Unlike latestFrame, this also clears the timeline's transient state, so each call
        // consumes it.
        return timeline.snapshotAndClearTransient();
    }

    public void resetInput() {
        // lastViewSequence, viewMode, yaw and pitch are left as they were, so older view input is
        // still rejected after a reset.
        timeline.reset();
        acceptingInput = false;
        viewActive = false;
        thirdPersonView = false;
        tick = 0L;
        lastInputAtNanos = System.nanoTime();
    }
}
