/*
 * Turns a LuaError raised while a Luacuit script runs into a FAULTED execution result with a
 * single diagnostic, picking its kind from the error text.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime;

import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitDiagnosticKind;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitExecutionResult;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitExecutionStatus;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;

import java.util.Locale;

public final class LuacuitRuntimeErrors {
    private LuacuitRuntimeErrors() {}

    public static LuacuitExecutionResult classifyLuaError(LuaError error) {
        String message = error.getMessage();
        if (message == null || message.isBlank()) {
            message = error.toString();
        }
        String lower = message.toLowerCase(Locale.ROOT);
        // The match ignores case, so a message like "Syntax error near end" becomes SYNTAX_ERROR
        // and any other message becomes RUNTIME_ERROR.
        LuacuitDiagnosticKind kind = lower.contains("syntax")
            ? LuacuitDiagnosticKind.SYNTAX_ERROR
            : LuacuitDiagnosticKind.RUNTIME_ERROR;
        return LuacuitExecutionResult.singleDiagnostic(LuacuitExecutionStatus.FAULTED, kind, message);
    }
}
