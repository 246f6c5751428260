/*
 * Resolved execution settings: the mode, the trust level, how long to wait for an async result and
 * a cap on execution time. The constructor replaces a null or DEFAULT mode with ASYNC_WAIT, and a
 * null or DEFAULT trust level with WATCHED. It clamps a negative wait to zero.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

public record LuacuitEffectiveExecutionPolicy(
        LuacuitExecutionMode mode,
        LuacuitTrustLevel trustLevel,
        long waitNanos,
        long maxExecutionNanos
) {
    public static final LuacuitEffectiveExecutionPolicy DEFAULT_ASYNC_WAIT = new LuacuitEffectiveExecutionPolicy(
            LuacuitExecutionMode.ASYNC_WAIT,
            LuacuitTrustLevel.WATCHED,
            0L,
            Long.MAX_VALUE
    );

    public LuacuitEffectiveExecutionPolicy {
        if (mode == null || mode == LuacuitExecutionMode.DEFAULT) {
            mode = LuacuitExecutionMode.ASYNC_WAIT;
        }
        if (trustLevel == null || trustLevel == LuacuitTrustLevel.DEFAULT) {
            trustLevel = LuacuitTrustLevel.WATCHED;
        }
        waitNanos = Math.max(0L, waitNanos);
        // A non-positive cap means unlimited; for example 0 or -5 becomes Long.MAX_VALUE.
        maxExecutionNanos = maxExecutionNanos <= 0L ? Long.MAX_VALUE : maxExecutionNanos;
    }

    /**
     * With the default wait of zero, even ASYNC_WAIT mode does not wait.
     */
    public boolean waitsForAsyncResult() {
        return mode == LuacuitExecutionMode.ASYNC_WAIT && waitNanos > 0L;
    }

    public boolean synchronous() {
        return mode.synchronous();
    }

    public boolean usesWatcher() {
        return trustLevel.usesWatcher();
    }
}
