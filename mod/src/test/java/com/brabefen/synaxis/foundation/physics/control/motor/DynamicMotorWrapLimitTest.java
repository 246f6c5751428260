package com.brabefen.synaxis.foundation.physics.control.motor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Wrap-aware limits and the auto-lock latch of the revolute motor. */
class DynamicMotorWrapLimitTest {
    private static final double PI = Math.PI;

    @Test
    void wrapRadiansFoldsIntoHalfOpenRangeAndSafetyIsStrict() {
        assertEquals(-PI / 2.0, DynamicMotorWrapLimit.wrapRadians(3.0 * PI / 2.0), 1e-12);
        assertEquals(PI, DynamicMotorWrapLimit.wrapRadians(-PI), 0.0);
        assertEquals(0.0, DynamicMotorWrapLimit.wrapRadians(Double.NaN), 0.0);
        assertTrue(DynamicMotorWrapLimit.isSafe(3.0, 0.1));
        assertFalse(DynamicMotorWrapLimit.isSafe(-3.1, 0.1));
        assertFalse(DynamicMotorWrapLimit.isSafe(PI, -1.0), "a negative margin counts as zero, the seam itself is unsafe");
    }

    @Test
    void nativeLimitFitsAnArcOnlyWhenTheOffsetKeepsItOffTheSeam() {
        double lower = 3.5 - 2.0 * PI; // an across-wrap arc from 2.5 counter-clockwise to 3.5, width 1
        assertTrue(DynamicMotorWrapLimit.nativeLimit(lower, 2.5, true, 0.0).isEmpty());
        var limit = DynamicMotorWrapLimit.nativeLimit(lower, 2.5, true, 3.0).orElseThrow();
        assertEquals(-0.5, limit.min(), 1e-9);
        assertEquals(0.5, limit.max(), 1e-9);
        assertEquals(3.0, DynamicMotorWrapLimit.centerAngle(lower, 2.5, true), 1e-9);
        // Reversed endpoints of a non-wrapping arc are swapped; a full turn is the whole circle.
        assertEquals(0.5, DynamicMotorWrapLimit.centerAngle(1.0, 0.0, false), 1e-12);
        var full = DynamicMotorWrapLimit.nativeLimit(-PI, PI, false, 1.0).orElseThrow();
        assertEquals(-PI, full.min(), 0.0);
        assertEquals(PI, full.max(), 0.0);
    }

    @Test
    void planKeepsASafePreviousOffsetOtherwiseTheCurrentAngleOtherwiseSteersToTheCentre() {
        // Previous offset 2.8 lies in the across-wrap arc [2.5 .. -2.5] and keeps the current 3.0 off the seam.
        var kept = DynamicMotorWrapLimit.plan(-2.5, 2.5, true, 3.0, 2.8, 0.1);
        assertTrue(kept.safeNow());
        assertEquals(2.8, kept.limit().angleOffset(), 1e-12);
        assertEquals(-0.3, kept.limit().min(), 1e-9);
        assertEquals(3.0, kept.guideAngle(), 1e-12);

        // On a full circle a previous offset opposite the current angle puts it on the seam: current wins.
        var moved = DynamicMotorWrapLimit.plan(-PI, PI, false, 1.0, 1.0 - PI, 0.1);
        assertTrue(moved.safeNow());
        assertEquals(1.0, moved.limit().angleOffset(), 1e-12);

        // A narrow arc round 0 with the motor at 3.1: no offset is safe, so steer to the arc centre.
        var unsafe = DynamicMotorWrapLimit.plan(-0.1, 0.1, false, 3.1, 0.0, 0.1);
        assertFalse(unsafe.safeNow());
        assertEquals(0.0, unsafe.guideAngle(), 1e-12);
        assertEquals(-0.1, unsafe.limit().min(), 1e-9);
        assertEquals(0.1, unsafe.limit().max(), 1e-9);
    }

    @Test
    void autoLockAngleModeHasWrapAwareHysteresisAndSpeedModeHasNone() {
        DynamicMotorAutoLockState lock = new DynamicMotorAutoLockState();
        // 3.13 vs -3.14 is 0.013 apart across the seam: engage below enter 0.025.
        assertTrue(lock.update(true, true, 3.13, -3.14, 0.025, 0.04, 0.01));
        assertTrue(lock.update(true, true, 3.13, 3.10, 0.025, 0.04, 0.01), "0.03 sits inside the band: hold");
        assertFalse(lock.update(true, true, 3.13, 3.08, 0.025, 0.04, 0.01), "0.05 is past exit: release");
        assertFalse(lock.update(true, true, 3.13, 3.10, 0.025, 0.04, 0.01), "re-engaging needs an error below enter");
        // An exit below enter is raised to enter.
        assertTrue(lock.update(true, true, 0.0, 0.08, 0.1, 0.05, 0.01));
        assertTrue(lock.update(true, true, 0.0, 0.09, 0.1, 0.05, 0.01));
        assertFalse(lock.update(true, true, 0.0, 0.11, 0.1, 0.05, 0.01));

        assertTrue(lock.update(true, false, 0.005, 99.0, 0.0, 0.0, 0.01));
        assertFalse(lock.update(true, false, 0.02, 99.0, 0.0, 0.0, 0.01));
        assertTrue(lock.update(true, false, Double.NaN, 0.0, 0.0, 0.0, 0.01), "a non-finite target counts as 0");
        assertFalse(lock.update(true, false, 0.0, 0.0, 0.0, 0.0, -1.0), "a negative threshold never engages");

        lock.update(true, false, 0.0, 0.0, 0.0, 0.0, 0.01);
        assertFalse(lock.update(false, true, 0.0, 0.0, 1.0, 1.0, 1.0), "disabled clears the latch");
        assertFalse(lock.reset(), "reset reports a change only when it cleared an active lock");
    }
}
