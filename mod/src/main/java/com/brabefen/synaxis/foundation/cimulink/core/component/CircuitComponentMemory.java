/*
 * Holds the circuit runtime for one circuit component instance; construction rejects a null
 * runtime, so runtime() never returns null.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitRuntime;

public record CircuitComponentMemory(CircuitRuntime runtime) implements ComponentMemory {
    public CircuitComponentMemory {
        if (runtime == null) {
            throw new IllegalArgumentException("Circuit component memory requires a runtime");
        }
    }
}
