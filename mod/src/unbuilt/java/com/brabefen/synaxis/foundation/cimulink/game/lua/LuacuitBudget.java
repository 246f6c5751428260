/*
 * Holds the resource limits for one Luacuit run and rejects impossible values when it is
 * constructed. The two step-wait limits may be zero; every other limit must be positive.
 * stepWaitNanos picks a step-wait limit by execution domain and converts it from microseconds to
 * nanoseconds.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;

public record LuacuitBudget(
        int maxSourceBytes,
        int maxInstructions,
        long maxWallClockMillis,
        long maxStepWaitGameTickMicros,
        long maxStepWaitPhysicsControlMicros,
        long maxAllocatedBytes,
        int maxOutputWrites,
        int maxBusWrites,
        int maxConsoleLines,
        int maxStateEntries
) {
    /**
     * Defaults: 327,680 source bytes, 2,500,000 instructions, 250 ms of wall clock, 24,000 µs
     * game-tick and 8,000 µs physics step waits, 4,194,304 allocated bytes, and 128 each for
     * output writes, bus writes, console lines and state entries.
     */
    public static final LuacuitBudget DEFAULT = new LuacuitBudget(320 * 1024, 2_500_000, 250L, 24_000L, 8_000L, 4L * 1024L * 1024L, 128, 128, 128, 128);

    public LuacuitBudget {
        if (maxSourceBytes <= 0) {
            throw new IllegalArgumentException("Luacuit source budget must be positive");
        }
        if (maxInstructions <= 0) {
            throw new IllegalArgumentException("Luacuit instruction budget must be positive");
        }
        if (maxWallClockMillis <= 0L) {
            throw new IllegalArgumentException("Luacuit wall-clock budget must be positive");
        }
        if (maxStepWaitGameTickMicros < 0L) {
            throw new IllegalArgumentException("Luacuit game-tick step-wait budget cannot be negative");
        }
        if (maxStepWaitPhysicsControlMicros < 0L) {
            throw new IllegalArgumentException("Luacuit physics step-wait budget cannot be negative");
        }
        if (maxAllocatedBytes <= 0L) {
            throw new IllegalArgumentException("Luacuit allocation budget must be positive");
        }
        if (maxOutputWrites <= 0) {
            throw new IllegalArgumentException("Luacuit output-write budget must be positive");
        }
        if (maxBusWrites <= 0) {
            throw new IllegalArgumentException("Luacuit bus-write budget must be positive");
        }
        if (maxConsoleLines <= 0) {
            throw new IllegalArgumentException("Luacuit console-line budget must be positive");
        }
        if (maxStateEntries <= 0) {
            throw new IllegalArgumentException("Luacuit state-entry budget must be positive");
        }
    }

    /**
     * A null domain is treated as GAME_TICK, and both physics substep domains share the
     * physics-control limit. With DEFAULT, a physics substep gives 8,000 µs, which is 8,000,000
     * ns. The switch has no default branch, so adding an ExecutionDomain constant stops this from
     * compiling until the new constant is handled.
     */
    public long stepWaitNanos(ExecutionDomain domain) {
        long micros = switch (domain == null ? ExecutionDomain.GAME_TICK : domain) {
            case GAME_TICK -> maxStepWaitGameTickMicros;
            case PHYSICS_SUBSTEP_READONLY, PHYSICS_SUBSTEP_CONTROL -> maxStepWaitPhysicsControlMicros;
        };
        // Saturate instead of overflowing when converting to nanoseconds
        return micros >= Long.MAX_VALUE / 1_000L ? Long.MAX_VALUE : micros * 1_000L;
    }
}
