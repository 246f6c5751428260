/*
 * Works out how one Luacuit evaluation will run: its execution mode, trust level, how long to wait
 * on an async result, and the cap on synchronous run time. resolve takes the options from the
 * prepared program's definition and swaps a DEFAULT mode for the server default. It then passes
 * the mode to sanitizeMode, which drops sync to ASYNC_WAIT when server settings or the per-tick
 * sync limiter refuse it, and passes the trust level to sanitizeTrust. Only the mode that survives
 * decides the wait and cap values. A sync request that reaches the last check calls
 * LuacuitSyncExecutionLimiter.tryAcquire, so each resolve call repeats that call.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.config.SynaxisServerConfig;

final class LuacuitExecutionPolicyResolver {
    private LuacuitExecutionPolicyResolver() {
    }

    /**
     * A null config gives the DEFAULT budget and DEFAULT options, and a null context is treated as
     * the GAME_TICK domain.
     */
    static LuacuitEffectiveExecutionPolicy resolve(LuacuitComponentConfig config, EvalContext ctx) {
        LuacuitBudget budget = config == null ? LuacuitBudget.DEFAULT : config.budget();
        LuacuitExecutionOptions requested = requestedOptions(config);
        ExecutionDomain domain = ctx == null ? ExecutionDomain.GAME_TICK : ctx.domain();
        // If the server default is itself DEFAULT or null, sanitizeMode turns it into ASYNC_WAIT.
        LuacuitExecutionMode mode = requested.requestedMode() == LuacuitExecutionMode.DEFAULT
                ? SynaxisServerConfig.defaultExecutionMode()
                : requested.requestedMode();
        mode = sanitizeMode(mode, requested, domain, ctx);
        LuacuitTrustLevel trustLevel = sanitizeTrust(requested.requestedTrust());
        // Only ASYNC_WAIT gets a wait bound; every other mode gets 0.
        long waitNanos = mode == LuacuitExecutionMode.ASYNC_WAIT
                ? asyncWaitNanos(budget, domain)
                : 0L;
        // Only sync runs get a finite cap; async modes get Long.MAX_VALUE, meaning no cap from
        // this resolver.
        long maxExecutionNanos = mode == LuacuitExecutionMode.SYNC_GAME_TICK
                ? microsToNanos(SynaxisServerConfig.maxSyncGameTickMicros())
                : Long.MAX_VALUE;
        return new LuacuitEffectiveExecutionPolicy(mode, trustLevel, waitNanos, maxExecutionNanos);
    }

    private static LuacuitExecutionOptions requestedOptions(LuacuitComponentConfig config) {
        if (config == null || config.preparedProgram() == null) {
            return LuacuitExecutionOptions.DEFAULT;
        }
        return config.preparedProgram().definition().executionOptions();
    }

    private static LuacuitExecutionMode sanitizeMode(
            LuacuitExecutionMode mode,
            LuacuitExecutionOptions requested,
            ExecutionDomain domain,
            EvalContext ctx
    ) {
        // The limiter check comes after the permission checks, so tryAcquire is only called for a
        // sync run that the settings already allow.
        LuacuitExecutionMode safeMode = mode == null || mode == LuacuitExecutionMode.DEFAULT
                ? LuacuitExecutionMode.ASYNC_WAIT
                : mode;
        // Sync that came from the server default rather than from the script is not subject to
        // allowScriptSync.
        boolean scriptRequestedSync = requested.requestedMode() == LuacuitExecutionMode.SYNC_GAME_TICK;
        if (safeMode == LuacuitExecutionMode.SYNC_GAME_TICK && scriptRequestedSync && !SynaxisServerConfig.allowScriptSync()) {
            return LuacuitExecutionMode.ASYNC_WAIT;
        }
        if (safeMode == LuacuitExecutionMode.SYNC_GAME_TICK
                && domain != ExecutionDomain.GAME_TICK
                && !SynaxisServerConfig.allowSyncInPhysicsSubstep()) {
            return LuacuitExecutionMode.ASYNC_WAIT;
        }
        if (safeMode == LuacuitExecutionMode.SYNC_GAME_TICK
                && !LuacuitSyncExecutionLimiter.tryAcquire(ctx, SynaxisServerConfig.maxSyncLuacuitsPerTick())) {
            return LuacuitExecutionMode.ASYNC_WAIT;
        }
        if (safeMode == LuacuitExecutionMode.ASYNC_NON_BLOCKING) {
            return LuacuitExecutionMode.ASYNC_NON_BLOCKING;
        }
        // Any mode that is not sync or ASYNC_NON_BLOCKING comes out as ASYNC_WAIT.
        return safeMode == LuacuitExecutionMode.SYNC_GAME_TICK
                ? LuacuitExecutionMode.SYNC_GAME_TICK
                : LuacuitExecutionMode.ASYNC_WAIT;
    }

    /**
     * Any level other than the two trusted ones, null included, becomes WATCHED, and each trusted
     * level needs its own server permission.
     */
    private static LuacuitTrustLevel sanitizeTrust(LuacuitTrustLevel requested) {
        if (requested == LuacuitTrustLevel.TRUSTED_UNWATCHED) {
            return SynaxisServerConfig.allowTrustedUnwatched()
                    ? LuacuitTrustLevel.TRUSTED_UNWATCHED
                    : LuacuitTrustLevel.WATCHED;
        }
        if (requested == LuacuitTrustLevel.TRUSTED_LIGHT) {
            return SynaxisServerConfig.allowTrustedLight()
                    ? LuacuitTrustLevel.TRUSTED_LIGHT
                    : LuacuitTrustLevel.WATCHED;
        }
        return LuacuitTrustLevel.WATCHED;
    }

    /**
     * Takes the smaller of the budget's per-domain wait and the server cap: a budget of 2,000,000
     * ns with a cap of 500 µs gives 500,000 ns.
     */
    private static long asyncWaitNanos(LuacuitBudget budget, ExecutionDomain domain) {
        long budgetNanos = (budget == null ? LuacuitBudget.DEFAULT : budget).stepWaitNanos(domain);
        long configMicros = domain == ExecutionDomain.GAME_TICK
                ? SynaxisServerConfig.maxAsyncWaitGameTickMicros()
                : SynaxisServerConfig.maxAsyncWaitPhysicsMicros();
        return Math.min(budgetNanos, microsToNanos(configMicros));
    }

    /**
     * Negative values clamp to 0, and anything at or above Long.MAX_VALUE / 1000 saturates instead
     * of overflowing: 250 gives 250,000 and -5 gives 0.
     */
    private static long microsToNanos(long micros) {
        return micros >= Long.MAX_VALUE / 1000L
                ? Long.MAX_VALUE
                : Math.max(0L, micros) * 1000L;
    }
}
