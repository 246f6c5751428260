package com.brabefen.synaxis.foundation.cimulink.game.lua;

/**
 * One compile or run failure. A null kind becomes RUNTIME_ERROR and a null message becomes empty,
 * so readers can always show both.
 */
public record LuacuitDiagnostic(LuacuitDiagnosticKind kind, String message) {
    public LuacuitDiagnostic {
        kind = kind == null ? LuacuitDiagnosticKind.RUNTIME_ERROR : kind;
        message = message == null ? "" : message;
    }
}
