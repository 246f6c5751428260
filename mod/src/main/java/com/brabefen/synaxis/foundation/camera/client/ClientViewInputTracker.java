/*
 * Turns successive camera snapshots into a stored view yaw and pitch for a target rotation mode.
 * Each update reinitializes from the snapshot when there is no state yet or the mode changed.
 * Otherwise it adds the yaw and pitch change between consecutive control-source snapshots to the
 * stored angles. Rendered-pose snapshots and repeated sequence numbers never move the angles. A
 * rendered pose also clears the baseline, so the next control snapshot only records a new
 * baseline.
 */
package com.brabefen.synaxis.foundation.camera.client;

import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public final class ClientViewInputTracker {
    private boolean hasState;
    private ViewRotationMode viewMode = ViewRotationMode.FOLLOW_BODY;
    private double viewYaw;
    private double viewPitch;
    private boolean hasSourceBaseline;
    private double sourceYaw;
    private double sourcePitch;
    /**
     * Starts at Long.MIN_VALUE so the first snapshot, whose sequence is at least 0, never counts
     * as already seen.
     */
    private long lastSourceSequence = Long.MIN_VALUE;

    public void reset() {
        hasState = false;
        hasSourceBaseline = false;
        lastSourceSequence = Long.MIN_VALUE;
        viewMode = ViewRotationMode.FOLLOW_BODY;
        viewYaw = 0.0;
        viewPitch = 0.0;
        sourceYaw = 0.0;
        sourcePitch = 0.0;
    }

    /**
     * Drops the baseline, so the next control snapshot records a new one instead of applying a
     * delta measured before the seed.
     */
    public void seed(ViewRotationMode mode, double yaw, double pitch) {
        hasState = true;
        hasSourceBaseline = false;
        viewMode = modeOrDefault(mode);
        viewYaw = wrapDegrees(yaw);
        viewPitch = clampPitch(pitch);
    }

    public ViewPoseResolver.CapturedViewInput update(
        ClientViewFrameSource.Snapshot snapshot,
        ViewRotationMode targetMode,
        @Nullable PhysicsRenderView targetBody
    ) {
        ViewRotationMode mode = modeOrDefault(targetMode);
        // A rendered-pose frame gives no delta to apply, so the baseline is dropped and its
        // sequence is marked as seen.
        if (!snapshot.isControlSource()) {
            hasSourceBaseline = false;
            lastSourceSequence = snapshot.sequence();
            return currentOrInitialize(snapshot, mode, targetBody);
        }
        // The same control snapshot read again would apply its delta twice and double the turn.
        if (snapshot.sequence() == lastSourceSequence) {
            return currentOrInitialize(snapshot, mode, targetBody);
        }

        // Source angles are always measured in absolute mode with no body, so consecutive deltas
        // stay comparable whatever the target mode is.
        ViewPoseResolver.CapturedViewInput sourceInput = sourceInput(snapshot);
        if (!hasState || viewMode != mode) {
            initialize(snapshot, mode, targetBody);
        } else if (hasSourceBaseline) {
            // Apply the change in source look since the previous control snapshot.
            viewYaw = wrapDegrees(viewYaw + angleDelta(sourceInput.yaw(), sourceYaw));
            // Example: a view pitch of 85 plus a +10 delta clamps to 90, while the baseline still
            // moves to the new source pitch, so the extra 5 degrees are lost.
            viewPitch = clampPitch(viewPitch + angleDelta(sourceInput.pitch(), sourcePitch));
        }

        sourceYaw = sourceInput.yaw();
        sourcePitch = sourceInput.pitch();
        hasSourceBaseline = true;
        lastSourceSequence = snapshot.sequence();
        return current();
    }

    public ViewPoseResolver.CapturedViewInput current() {
        return new ViewPoseResolver.CapturedViewInput(viewMode, viewYaw, viewPitch);
    }

    private ViewPoseResolver.CapturedViewInput currentOrInitialize(
        ClientViewFrameSource.Snapshot snapshot,
        ViewRotationMode mode,
        @Nullable PhysicsRenderView targetBody
    ) {
        if (!hasState || viewMode != mode) {
            initialize(snapshot, mode, targetBody);
        }
        return current();
    }

    private void initialize(
        ClientViewFrameSource.Snapshot snapshot,
        ViewRotationMode mode,
        @Nullable PhysicsRenderView targetBody
    ) {
        // The stored mode comes from the captured input, and later updates compare the requested
        // mode against it.
        ViewPoseResolver.CapturedViewInput initial = snapshot.capture(mode, targetBody);
        hasState = true;
        viewMode = initial.mode();
        viewYaw = initial.yaw();
        viewPitch = initial.pitch();
        hasSourceBaseline = false;
    }

    private void initializeFromSource(ViewRotationMode mode, ViewPoseResolver.CapturedViewInput sourceInput) {
        hasState = true;
        viewMode = modeOrDefault(mode);
        viewYaw = sourceInput.yaw();
        viewPitch = sourceInput.pitch();
        hasSourceBaseline = false;
    }

    private static ViewPoseResolver.CapturedViewInput sourceInput(ClientViewFrameSource.Snapshot snapshot) {
        return snapshot.capture(ViewRotationMode.ABSOLUTE, null);
    }

    private static ViewRotationMode modeOrDefault(@Nullable ViewRotationMode mode) {
        return mode == null ? ViewRotationMode.FOLLOW_BODY : mode;
    }

    /**
     * Wrapping lets a crossing of ±180 count as a small turn. A source yaw going from 175 to -175
     * gives wrapDegrees(-350) = 10, and a view yaw of 170 then becomes wrapDegrees(180) = -180.
     */
    private static double angleDelta(double next, double previous) {
        return Mth.wrapDegrees(next - previous);
    }

    private static double wrapDegrees(double value) {
        return Mth.wrapDegrees(value);
    }

    private static double clampPitch(double value) {
        return Mth.clamp(value, -90.0, 90.0);
    }
}
