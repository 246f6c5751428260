/*
 * Checks how ControlChairInputTimeline folds numbered input deltas into frames. A delta whose
 * sequence is lower than the last applied one is skipped, and an equal sequence still applies.
 * Held buttons follow press and release edges, except that a full snapshot replaces the held mask.
 * Pressed and released masks build up until snapshotAndClearTransient clears them, while plain
 * snapshot leaves them in place. reset returns the timeline to the empty frame, after which low
 * sequences apply again.
 */
package com.brabefen.synaxis.foundation.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Chair input deltas folded into frames: sequence order, held masks and press/release edges. */
class ControlChairInputTimelineTest {
    private static final ControlChairButton A = ControlChairButton.B0;
    private static final ControlChairButton B = ControlChairButton.B1;

    @Test
    void olderSequencesAreDroppedAndEdgesAccumulateUntilCleared() {
        ControlChairInputTimeline timeline = new ControlChairInputTimeline();
        // Sequence 5 sets yaw 0.5 and presses both buttons. Sequence 3 is lower than 5, so its yaw
        // of -1.0 and its release of A must leave no trace. The second sequence 5 still applies,
        // releasing B and setting thrust.
        timeline.apply(ControlChairInputDelta.builder(5).axis(ControlChairAxis.YAW, 0.5).press(A).press(B).build());
        timeline.apply(ControlChairInputDelta.builder(3).axis(ControlChairAxis.YAW, -1.0).release(A).build());
        timeline.apply(ControlChairInputDelta.builder(5).release(B).axis(ControlChairAxis.THRUST, 1.0).build());

        ControlChairInputFrame frame = timeline.snapshotAndClearTransient();
        assertEquals(5L, frame.sequence());
        assertEquals(0.5, frame.axis(ControlChairAxis.YAW), 0.0, "sequence 3 came too late");
        assertEquals(1.0, frame.axis(ControlChairAxis.THRUST), 0.0, "an equal sequence still applies");
        assertTrue(frame.held(A));
        assertFalse(frame.held(B));
        // Edges are kept even when they cancel in the held mask: B ends up not held, yet both its
        // press and its release are reported.
        assertTrue(frame.pressed(A) && frame.pressed(B) && frame.released(B));

        // After the clearing snapshot, the held mask and the last axis values remain, while both
        // edge masks read zero.
        ControlChairInputFrame after = timeline.snapshot();
        assertTrue(after.held(A));
        assertEquals(0L, after.pressedButtonsMask() | after.releasedButtonsMask());
        assertEquals(0.5, after.axis(ControlChairAxis.YAW), 0.0);
    }

    @Test
    void onlyAFullSnapshotReplacesTheHeldMaskAndReleaseWinsOverPress() {
        ControlChairInputTimeline timeline = new ControlChairInputTimeline();
        timeline.apply(ControlChairInputDelta.builder(1).press(A).build());
        timeline.apply(ControlChairInputDelta.builder(2).heldButtonsMask(ControlChairButton.B5.mask()).build());
        assertTrue(timeline.snapshot().held(A), "a held mask outside a full snapshot is ignored");

        // A full snapshot sets the held mask to B5 alone, which drops A, and then the press of B2
        // is added on top.
        timeline.apply(ControlChairInputDelta.builder(3).fullSnapshot()
                .heldButtonsMask(ControlChairButton.B5.mask()).press(ControlChairButton.B2).build());
        ControlChairInputFrame full = timeline.snapshot();
        assertFalse(full.held(A));
        assertTrue(full.held(ControlChairButton.B5) && full.held(ControlChairButton.B2));

        // Press and release in one delta leave B out of the held mask but report both edges, so
        // release wins in the held state.
        timeline.apply(ControlChairInputDelta.builder(4).press(B).release(B).build());
        assertFalse(timeline.snapshot().held(B));
        assertTrue(timeline.snapshot().pressed(B) && timeline.snapshot().released(B));

        // reset also forgets the highest sequence seen, which is why sequence 1 is accepted again
        // below.
        timeline.reset();
        assertEquals(ControlChairInputFrame.empty(), timeline.snapshot());
        timeline.apply(ControlChairInputDelta.builder(1).press(A).build());
        assertTrue(timeline.snapshot().held(A), "after a reset low sequences apply again");
    }
}
