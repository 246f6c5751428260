/*
 * Declares the server-side Luacuit execution settings as a NeoForge config spec and exposes them
 * through static getters. The static initializer defines all nine values under the
 * cimulink.luacuit section and publishes the built result as SPEC. Each getter goes through a
 * valueOrDefault overload, so calls made before the config is loaded return the compiled-in
 * default instead of throwing.
 */
package com.brabefen.synaxis.foundation.config;

import com.electronwill.nightconfig.core.EnumGetMethod;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitExecutionMode;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class SynaxisServerConfig {
    public static final ModConfigSpec SPEC;

    /**
     * These constants serve both as the spec's defaults and as the fallbacks returned before
     * loading, so changing one here changes both.
     */
    private static final boolean DEFAULT_ALLOW_SCRIPT_SYNC = false;
    private static final boolean DEFAULT_ALLOW_TRUSTED_LIGHT = false;
    private static final boolean DEFAULT_ALLOW_TRUSTED_UNWATCHED = false;
    private static final LuacuitExecutionMode DEFAULT_DEFAULT_EXECUTION_MODE = LuacuitExecutionMode.ASYNC_WAIT;
    /**
     * The time budgets are in microseconds: 24_000 is 24 ms, 8_000 is 8 ms and 1_000 is 1 ms.
     */
    private static final long DEFAULT_MAX_ASYNC_WAIT_GAME_TICK_MICROS = 24_000L;
    private static final long DEFAULT_MAX_ASYNC_WAIT_PHYSICS_MICROS = 8_000L;
    private static final long DEFAULT_MAX_SYNC_GAME_TICK_MICROS = 1_000L;
    private static final boolean DEFAULT_ALLOW_SYNC_IN_PHYSICS_SUBSTEP = false;
    private static final int DEFAULT_MAX_SYNC_LUACUITS_PER_TICK = 64;

    /**
     * Handles into the spec, assigned only by the static initializer and read only through
     * valueOrDefault.
     */
    private static final ModConfigSpec.BooleanValue ALLOW_SCRIPT_SYNC;
    private static final ModConfigSpec.BooleanValue ALLOW_TRUSTED_LIGHT;
    private static final ModConfigSpec.BooleanValue ALLOW_TRUSTED_UNWATCHED;
    private static final ModConfigSpec.EnumValue<LuacuitExecutionMode> DEFAULT_EXECUTION_MODE;
    private static final ModConfigSpec.LongValue MAX_ASYNC_WAIT_GAME_TICK_MICROS;
    private static final ModConfigSpec.LongValue MAX_ASYNC_WAIT_PHYSICS_MICROS;
    private static final ModConfigSpec.LongValue MAX_SYNC_GAME_TICK_MICROS;
    private static final ModConfigSpec.BooleanValue ALLOW_SYNC_IN_PHYSICS_SUBSTEP;
    private static final ModConfigSpec.IntValue MAX_SYNC_LUACUITS_PER_TICK;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Every key below is nested under this section path until the matching pop() just before
        // build().
        builder.push("cimulink.luacuit");
        ALLOW_SCRIPT_SYNC = builder
                .comment("Allows a Luacuit script to request synchronous game-tick execution in define().")
                .define("allow_script_sync", DEFAULT_ALLOW_SCRIPT_SYNC);
        ALLOW_TRUSTED_LIGHT = builder
                .comment("Allows a script to request the light trusted watcher mode.")
                .define("allow_trusted_light", DEFAULT_ALLOW_TRUSTED_LIGHT);
        ALLOW_TRUSTED_UNWATCHED = builder
                .comment("Allows scripts to run without the Luacuit watcher hook. Unsafe on public servers.")
                .define("allow_trusted_unwatched", DEFAULT_ALLOW_TRUSTED_UNWATCHED);
        // Only ASYNC_WAIT and ASYNC_NON_BLOCKING are acceptable values, matched by enum name
        // ignoring case.
        DEFAULT_EXECUTION_MODE = builder
                .comment("Default Luacuit execution mode: async_wait or async_non_blocking.")
                .defineEnum("default_execution_mode", DEFAULT_DEFAULT_EXECUTION_MODE, EnumGetMethod.NAME_IGNORECASE, LuacuitExecutionMode.ASYNC_WAIT, LuacuitExecutionMode.ASYNC_NON_BLOCKING);
        // Both async wait limits accept 0 up to 1_000_000 microseconds, which is one second.
        MAX_ASYNC_WAIT_GAME_TICK_MICROS = builder
                .comment("Maximum main-thread wait for async game-tick Luacuit results, in microseconds.")
                .defineInRange("max_async_wait_game_tick_micros", DEFAULT_MAX_ASYNC_WAIT_GAME_TICK_MICROS, 0L, 1_000_000L);
        MAX_ASYNC_WAIT_PHYSICS_MICROS = builder
                .comment("Maximum main-thread wait for async physics Luacuit results, in microseconds.")
                .defineInRange("max_async_wait_physics_micros", DEFAULT_MAX_ASYNC_WAIT_PHYSICS_MICROS, 0L, 1_000_000L);
        // Unlike the async waits, the synchronous budget has a lower bound of 1, so it can't be
        // configured to zero.
        MAX_SYNC_GAME_TICK_MICROS = builder
                .comment("Maximum watcher wall-clock budget for synchronous game-tick Luacuit execution, in microseconds.")
                .defineInRange("max_sync_game_tick_micros", DEFAULT_MAX_SYNC_GAME_TICK_MICROS, 1L, 1_000_000L);
        ALLOW_SYNC_IN_PHYSICS_SUBSTEP = builder
                .comment("Allows synchronous execution in physics substep domains. Off by default.")
                .define("allow_sync_in_physics_substep", DEFAULT_ALLOW_SYNC_IN_PHYSICS_SUBSTEP);
        MAX_SYNC_LUACUITS_PER_TICK = builder
                .comment("Maximum synchronous Luacuit executions allowed per server tick.")
                .defineInRange("max_sync_luacuits_per_tick", DEFAULT_MAX_SYNC_LUACUITS_PER_TICK, 0, 1_000_000);
        builder.pop();
        // SPEC is built only after every value is defined and the section is popped, so it
        // contains all nine settings.
        SPEC = builder.build();
    }

    private SynaxisServerConfig() {
    }

    /**
     * None of the getters cache anything, so each call goes back to the spec value.
     */
    public static boolean allowScriptSync() {
        return valueOrDefault(ALLOW_SCRIPT_SYNC, DEFAULT_ALLOW_SCRIPT_SYNC);
    }

    public static boolean allowTrustedLight() {
        return valueOrDefault(ALLOW_TRUSTED_LIGHT, DEFAULT_ALLOW_TRUSTED_LIGHT);
    }

    public static boolean allowTrustedUnwatched() {
        return valueOrDefault(ALLOW_TRUSTED_UNWATCHED, DEFAULT_ALLOW_TRUSTED_UNWATCHED);
    }

    public static LuacuitExecutionMode defaultExecutionMode() {
        // Anything other than ASYNC_NON_BLOCKING collapses to ASYNC_WAIT, including any other
        // constant the enum may have, so callers only ever see one of the two modes.
        LuacuitExecutionMode parsed = valueOrDefault(DEFAULT_EXECUTION_MODE, DEFAULT_DEFAULT_EXECUTION_MODE);
        return parsed == LuacuitExecutionMode.ASYNC_NON_BLOCKING
                ? LuacuitExecutionMode.ASYNC_NON_BLOCKING
                : LuacuitExecutionMode.ASYNC_WAIT;
    }

    public static long maxAsyncWaitGameTickMicros() {
        return valueOrDefault(MAX_ASYNC_WAIT_GAME_TICK_MICROS, DEFAULT_MAX_ASYNC_WAIT_GAME_TICK_MICROS);
    }

    public static long maxAsyncWaitPhysicsMicros() {
        return valueOrDefault(MAX_ASYNC_WAIT_PHYSICS_MICROS, DEFAULT_MAX_ASYNC_WAIT_PHYSICS_MICROS);
    }

    public static long maxSyncGameTickMicros() {
        return valueOrDefault(MAX_SYNC_GAME_TICK_MICROS, DEFAULT_MAX_SYNC_GAME_TICK_MICROS);
    }

    public static boolean allowSyncInPhysicsSubstep() {
        return valueOrDefault(ALLOW_SYNC_IN_PHYSICS_SUBSTEP, DEFAULT_ALLOW_SYNC_IN_PHYSICS_SUBSTEP);
    }

    public static int maxSyncLuacuitsPerTick() {
        return valueOrDefault(MAX_SYNC_LUACUITS_PER_TICK, DEFAULT_MAX_SYNC_LUACUITS_PER_TICK);
    }

    /**
     * Reading a ModConfigSpec value before its config is loaded throws IllegalStateException.
     * These overloads catch it and return the matching DEFAULT_ constant, so the getters can be
     * called during early startup.
     */
    private static boolean valueOrDefault(ModConfigSpec.BooleanValue value, boolean fallback) {
        try {
            return value.get();
        } catch (IllegalStateException ignored) {
            return fallback;
        }
    }

    private static long valueOrDefault(ModConfigSpec.LongValue value, long fallback) {
        try {
            return value.get();
        } catch (IllegalStateException ignored) {
            return fallback;
        }
    }

    private static int valueOrDefault(ModConfigSpec.IntValue value, int fallback) {
        try {
            return value.get();
        } catch (IllegalStateException ignored) {
            return fallback;
        }
    }

    /**
     * The enum value follows the same fallback rule, and defaultExecutionMode then narrows the
     * result further.
     */
    private static LuacuitExecutionMode valueOrDefault(ModConfigSpec.EnumValue<LuacuitExecutionMode> value, LuacuitExecutionMode fallback) {
        try {
            return value.get();
        } catch (IllegalStateException ignored) {
            return fallback;
        }
    }
}
