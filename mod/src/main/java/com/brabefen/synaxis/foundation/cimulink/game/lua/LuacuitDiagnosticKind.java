package com.brabefen.synaxis.foundation.cimulink.game.lua;

/**
 * Why a Luacuit compile or run failed. The first two and TIMEOUT, INSTRUCTION_LIMIT and
 * MEMORY_LIMIT mean the same as in SynaxisLuaDiagnosticKind; the others are Luacuit's own.
 * The constant order is the wire order of LuacuitDebugSnapshotPayload (readEnum/writeEnum).
 */
public enum LuacuitDiagnosticKind {
    SYNTAX_ERROR,
    RUNTIME_ERROR,
    /**
     * The definition pass (top-level chunk or define()) failed, or no script is configured.
     */
    DEFINITION_ERROR,
    /**
     * Raised by LuacuitWatcherLib through LuacuitBudgetExceededError.
     */
    TIMEOUT,
    INSTRUCTION_LIMIT,
    MEMORY_LIMIT,
    /**
     * The run was interrupted, refused because another run is in flight, or the instance is
     * disabled.
     */
    CANCELLED,
    /**
     * The four budgets below are raised by LuacuitRuntimeSession when a per-run count is used up.
     */
    STATE_BUDGET,
    BUS_BUDGET,
    CONSOLE_BUDGET,
    OUTPUT_BUDGET
}
