/*
 * Folds input deltas into the current axis and button state under one lock, and republishes an
 * immutable frame after each change so readers can take the latest frame without locking. Pressed
 * and released bits build up across deltas until snapshotAndClearTransient hands them out and
 * clears them.
 */
package com.brabefen.synaxis.foundation.input;

import java.util.Arrays;
import java.util.Map;

public final class ControlChairInputTimeline {
    private final Object lock = new Object();
    private long sequence;
    private final double[] axes = new double[ControlChairAxis.VALUES.length];
    private long heldButtonsMask;
    private long pressedButtonsMask;
    private long releasedButtonsMask;
    private volatile ControlChairInputFrame publishedFrame = ControlChairInputFrame.empty();

    public void apply(ControlChairInputDelta delta) {
        synchronized (lock) {
            // Older deltas are dropped, but an equal sequence is still applied; after reset, any
            // non-negative sequence is accepted.
            if (delta.sequence() < sequence) {
                return;
            }
            sequence = Math.max(sequence, delta.sequence());
            for (Map.Entry<ControlChairAxis, Double> entry : delta.axisUpdates().entrySet()) {
                axes[entry.getKey().ordinal()] = entry.getValue();
            }
            // A full snapshot that carries a held mask replaces held state before this delta's
            // presses and releases are layered on.
            if (delta.isFullSnapshot() && delta.heldButtonsMask() != null) {
                heldButtonsMask = delta.heldButtonsMask();
            }
            pressedButtonsMask |= delta.pressedButtonsMask();
            releasedButtonsMask |= delta.releasedButtonsMask();
            heldButtonsMask |= delta.pressedButtonsMask();
            // Release is applied last, so a bit both pressed and released in one delta ends up not
            // held. Example: held 0b01, press 0b10 and release 0b01 give held 0b10.
            heldButtonsMask &= ~delta.releasedButtonsMask();
            publishedFrame = captureFrame();
        }
    }

    public ControlChairInputFrame snapshot() {
        return publishedFrame;
    }

    public ControlChairInputFrame snapshotAndClearTransient() {
        synchronized (lock) {
            // The returned frame keeps the transient bits, while the frame published below does
            // not.
            ControlChairInputFrame frame = captureFrame();
            pressedButtonsMask = 0L;
            releasedButtonsMask = 0L;
            publishedFrame = captureFrame();
            return frame;
        }
    }

    public void reset() {
        synchronized (lock) {
            sequence = 0L;
            Arrays.fill(axes, 0.0D);
            heldButtonsMask = 0L;
            pressedButtonsMask = 0L;
            releasedButtonsMask = 0L;
            publishedFrame = ControlChairInputFrame.empty();
        }
    }

    private ControlChairInputFrame captureFrame() {
        return new ControlChairInputFrame(
                sequence,
                axes,
                heldButtonsMask,
                pressedButtonsMask,
                releasedButtonsMask,
                System.nanoTime()
        );
    }
}
