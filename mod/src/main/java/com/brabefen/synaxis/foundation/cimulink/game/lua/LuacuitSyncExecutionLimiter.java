/*
 * Keeps one process-wide static count of synchronous Lua executions per tick and resets it
 * whenever the tick number or execution domain changes.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;

final class LuacuitSyncExecutionLimiter {
    private static long lastTick = Long.MIN_VALUE;
    private static ExecutionDomain lastDomain = ExecutionDomain.GAME_TICK;
    private static int used;

    private LuacuitSyncExecutionLimiter() {}

    static synchronized boolean tryAcquire(EvalContext ctx, int maxPerTick) {
        if (maxPerTick <= 0) return false;
        // A null context counts as tick 0 in the GAME_TICK domain, so context-less calls share
        // that slot's budget.
        long tick = ctx == null ? 0L : ctx.tick();
        ExecutionDomain domain = ctx == null ? ExecutionDomain.GAME_TICK : ctx.domain();
        if (tick != lastTick || domain != lastDomain) {
            lastTick = tick;
            lastDomain = domain;
            used = 0;
        }
        // With maxPerTick 2, the first two calls in a tick return true and the third returns
        // false.
        if (used >= maxPerTick) return false;
        used++;
        return true;
    }
}
