package com.brabefen.synaxis.foundation.cimulink.game.lua;

import java.util.List;

/**
 * Outcome of one loop run: a status, the diagnostics (empty on success) and the output frame
 * (null when the run failed).
 */
public record LuacuitExecutionResult(
        LuacuitExecutionStatus status,
        List<LuacuitDiagnostic> diagnostics,
        LuacuitOutputFrame outputFrame
) {
    /**
     * A null status becomes FAULTED. The diagnostics are copied, and null becomes empty.
     */
    public LuacuitExecutionResult {
        status = status == null ? LuacuitExecutionStatus.FAULTED : status;
        diagnostics = List.copyOf(diagnostics == null ? List.of() : diagnostics);
    }

    /**
     * A completed run leaves the instance READY for the next one.
     */
    public static LuacuitExecutionResult completed(LuacuitOutputFrame outputFrame) {
        return new LuacuitExecutionResult(LuacuitExecutionStatus.READY, List.of(), outputFrame);
    }

    public static LuacuitExecutionResult singleDiagnostic(
            LuacuitExecutionStatus status,
            LuacuitDiagnosticKind kind,
            String message
    ) {
        return new LuacuitExecutionResult(status, List.of(new LuacuitDiagnostic(kind, message)), null);
    }
}
