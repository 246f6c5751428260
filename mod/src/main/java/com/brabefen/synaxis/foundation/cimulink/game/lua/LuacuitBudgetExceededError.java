/*
 * Carries a diagnostic kind along with the Lua error message, so a caller that catches it can
 * choose a status from the kind.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;

public final class LuacuitBudgetExceededError extends LuaError {
    private final LuacuitDiagnosticKind kind;

    public LuacuitBudgetExceededError(LuacuitDiagnosticKind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public LuacuitDiagnosticKind kind() {
        return kind;
    }
}
