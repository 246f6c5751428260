/*
 * Tests the two-way linear mapping between redstone strength 0 to 15 and a configured numeric
 * range, including clamping and degenerate bounds.
 */
package com.brabefen.synaxis.foundation.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RedstoneSignalMappingTest {
    @Test
    void redstoneInputMapsIntoTheConfiguredRange() {
        // Strength 6 over 0..20 is 6 / 15 * 20 = 8; strength 99 is clamped to 15 and gives the top
        // of the range.
        assertEquals(8.0d, RedstoneSignalMapping.inputValue(6, 0.0d, 20.0d), 1e-9);
        assertEquals(20.0d, RedstoneSignalMapping.inputValue(99, 0.0d, 20.0d), 1e-9);
        // With NaN and infinite bounds the raw strength comes back unchanged.
        assertEquals(15.0d, RedstoneSignalMapping.inputValue(15, Double.NaN, Double.POSITIVE_INFINITY), 1e-9);
    }

    @Test
    void outputStrengthRoundsAndStepsOnEqualBounds() {
        // 7.5 is half of 0..15, so the raw 7.5 rounds up to 8.
        assertEquals(8, RedstoneSignalMapping.outputStrength(7.5d, 0.0d, 15.0d));
        assertEquals(0, RedstoneSignalMapping.outputStrength(Double.NaN, 0.0d, 15.0d));
        // With equal bounds the output is a step: at or above 3.0 it is full strength, and just
        // below it is zero.
        assertEquals(15, RedstoneSignalMapping.outputStrength(3.0d, 3.0d, 3.0d));
        assertEquals(0, RedstoneSignalMapping.outputStrength(2.9d, 3.0d, 3.0d));
    }
}
