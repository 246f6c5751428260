/*
 * Unchecked exception that carries the diagnostic of a failed compile and uses that diagnostic's
 * message as its own message.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

public final class LuacuitCompilationException extends RuntimeException {
    private final LuacuitDiagnostic diagnostic;

    public LuacuitCompilationException(LuacuitDiagnostic diagnostic) {
        // The super call must come first, so the null case gets a fixed message here just before
        // the check below throws instead.
        super(diagnostic == null ? "Luacuit compilation failed" : diagnostic.message());
        if (diagnostic == null) {
            throw new IllegalArgumentException("Luacuit compilation exception requires a diagnostic");
        }
        this.diagnostic = diagnostic;
    }

    public LuacuitDiagnostic diagnostic() {
        return diagnostic;
    }
}
