/*
 * One compile-time message with a severity. A missing severity is treated as ERROR, and a null or
 * blank message is rejected.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

public record CircuitDiagnostic(Severity severity, String message) {
    public CircuitDiagnostic {
        severity = severity == null ? Severity.ERROR : severity;
        if (message == null || message.isBlank()) {
            throw new IllegalArgumentException("Circuit diagnostic message cannot be blank");
        }
    }

    public static CircuitDiagnostic error(String message) {
        return new CircuitDiagnostic(Severity.ERROR, message);
    }

    public static CircuitDiagnostic warning(String message) {
        return new CircuitDiagnostic(Severity.WARNING, message);
    }

    /**
     * Only ERROR entries make CompiledCircuit.hasErrors true; WARNING entries do not.
     */
    public enum Severity {
        WARNING,
        ERROR,
    }
}
