/*
 * Holds the resource limits for one Luacuit run and the rules that keep them valid. A budget comes
 * from DEFAULT, from CODEC, where each missing field falls back to DEFAULT's value, or from the
 * ten-value constructor; every path ends in the compact constructor's checks. Two helpers derive
 * runtime thresholds from the limits: the step wait in nanoseconds for an execution domain, and a
 * ceiling for observed bus reads.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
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
        int maxDeclaredBusReads,
        int maxObservedBusReads,
        int maxConsoleLines,
        int maxStateEntries
) {
    /**
     * In declaration order: 327,680 source bytes (320 KiB), 2.5 million instructions, 250 ms wall
     * clock, 24,000 µs game-tick and 8,000 µs physics step wait, 4 MiB of allocation, then 128 for
     * each of the six count limits.
     */
    public static final LuacuitBudget DEFAULT = new LuacuitBudget(
            320 * 1024,
            2_500_000,
            250L,
            24_000L,
            8_000L,
            4L * 1024L * 1024L,
            128,
            128,
            128,
            128,
            128,
            128
    );

    /**
     * Declared after DEFAULT because the field defaults read DEFAULT's values during class
     * initialisation; decoded values still pass through the compact constructor, so a field such
     * as max_instructions 0 fails instead of producing a budget.
     */
    public static final Codec<LuacuitBudget> CODEC =
            RecordCodecBuilder.<LuacuitBudget>create(instance -> instance.group(
                    Codec.INT.optionalFieldOf("max_source_bytes", DEFAULT.maxSourceBytes).forGetter(LuacuitBudget::maxSourceBytes),
                    Codec.INT.optionalFieldOf("max_instructions", DEFAULT.maxInstructions).forGetter(LuacuitBudget::maxInstructions),
                    Codec.LONG.optionalFieldOf("max_wall_clock_millis", DEFAULT.maxWallClockMillis).forGetter(LuacuitBudget::maxWallClockMillis),
                    Codec.LONG.optionalFieldOf("max_step_wait_game_tick_micros", DEFAULT.maxStepWaitGameTickMicros)
                            .forGetter(LuacuitBudget::maxStepWaitGameTickMicros),
                    Codec.LONG.optionalFieldOf("max_step_wait_physics_control_micros", DEFAULT.maxStepWaitPhysicsControlMicros)
                            .forGetter(LuacuitBudget::maxStepWaitPhysicsControlMicros),
                    Codec.LONG.optionalFieldOf("max_allocated_bytes", DEFAULT.maxAllocatedBytes).forGetter(LuacuitBudget::maxAllocatedBytes),
                    Codec.INT.optionalFieldOf("max_output_writes", DEFAULT.maxOutputWrites).forGetter(LuacuitBudget::maxOutputWrites),
                    Codec.INT.optionalFieldOf("max_bus_writes", DEFAULT.maxBusWrites).forGetter(LuacuitBudget::maxBusWrites),
                    Codec.INT.optionalFieldOf("max_declared_bus_reads", DEFAULT.maxDeclaredBusReads).forGetter(LuacuitBudget::maxDeclaredBusReads),
                    Codec.INT.optionalFieldOf("max_observed_bus_reads", DEFAULT.maxObservedBusReads).forGetter(LuacuitBudget::maxObservedBusReads),
                    Codec.INT.optionalFieldOf("max_console_lines", DEFAULT.maxConsoleLines).forGetter(LuacuitBudget::maxConsoleLines),
                    Codec.INT.optionalFieldOf("max_state_entries", DEFAULT.maxStateEntries).forGetter(LuacuitBudget::maxStateEntries)
            ).apply(instance, LuacuitBudget::new));

    /**
     * Ten-value form without the two bus-read limits, which are taken from DEFAULT at 128 each.
     */
    public LuacuitBudget(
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
        this(
                maxSourceBytes,
                maxInstructions,
                maxWallClockMillis,
                maxStepWaitGameTickMicros,
                maxStepWaitPhysicsControlMicros,
                maxAllocatedBytes,
                maxOutputWrites,
                maxBusWrites,
                DEFAULT.maxDeclaredBusReads(),
                DEFAULT.maxObservedBusReads(),
                maxConsoleLines,
                maxStateEntries
        );
    }

    /**
     * Every limit must be positive except the two step-wait budgets, where zero is allowed.
     */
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
        if (maxDeclaredBusReads <= 0) {
            throw new IllegalArgumentException("Luacuit declared bus-read budget must be positive");
        }
        if (maxObservedBusReads <= 0) {
            throw new IllegalArgumentException("Luacuit observed bus-read budget must be positive");
        }
        if (maxConsoleLines <= 0) {
            throw new IllegalArgumentException("Luacuit console-line budget must be positive");
        }
        if (maxStateEntries <= 0) {
            throw new IllegalArgumentException("Luacuit state-entry budget must be positive");
        }
    }

    /**
     * Converts the step-wait budget of the given domain into nanoseconds, saturating at
     * {@link Long#MAX_VALUE}. A null domain is treated as the game tick.
     */
    public long stepWaitNanos(ExecutionDomain domain) {
        // Both physics substep domains share the physics-control wait; for example the default
        // 24,000 µs game-tick wait gives 24,000,000 ns.
        long micros = switch (domain == null ? ExecutionDomain.GAME_TICK : domain) {
            case GAME_TICK -> maxStepWaitGameTickMicros;
            case PHYSICS_SUBSTEP_READONLY, PHYSICS_SUBSTEP_CONTROL -> maxStepWaitPhysicsControlMicros;
        };
        // Testing before multiplying keeps micros * 1000 from overflowing; any value from
        // Long.MAX_VALUE / 1000 upward returns Long.MAX_VALUE.
        return micros >= Long.MAX_VALUE / 1_000L ? Long.MAX_VALUE : micros * 1_000L;
    }

    /**
     * Ceiling for observed bus reads: about one and a half times the observed-read budget, at least one
     * more than it, saturating at {@link Integer#MAX_VALUE}.
     */
    public int observedBusReadHighWater() {
        // The guard at (Integer.MAX_VALUE - 1) / 3 = 715,827,882 keeps the multiplication by 3
        // below inside int range.
        if (maxObservedBusReads >= (Integer.MAX_VALUE - 1) / 3) {
            return Integer.MAX_VALUE;
        }
        // The +1 floor matters for small budgets: 1 gives max(2, 1) = 2 and 2 gives max(3, 3) = 3,
        // while the default 128 gives max(129, 192) = 192.
        return Math.max(maxObservedBusReads + 1, maxObservedBusReads * 3 / 2);
    }

}
