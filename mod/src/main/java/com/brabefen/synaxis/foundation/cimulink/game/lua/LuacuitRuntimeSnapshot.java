/*
 * Immutable record of one Lua run's status, diagnostic, console output and watch values; null
 * collections become empty, and both are copied so later changes to the caller's list or map do
 * not show through.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import java.util.List;
import java.util.Map;

public record LuacuitRuntimeSnapshot(
        LuacuitExecutionStatus status,
        LuacuitDiagnostic diagnostic,
        List<String> consoleLines,
        Map<String, String> watchValues
) {
    /**
     * The three-argument form leaves the watch values empty.
     */
    public LuacuitRuntimeSnapshot(LuacuitExecutionStatus status, LuacuitDiagnostic diagnostic, List<String> consoleLines) {
        this(status, diagnostic, consoleLines, Map.of());
    }

    public LuacuitRuntimeSnapshot {
        consoleLines = List.copyOf(consoleLines == null ? List.of() : consoleLines);
        watchValues = Map.copyOf(watchValues == null ? Map.of() : watchValues);
    }
}
