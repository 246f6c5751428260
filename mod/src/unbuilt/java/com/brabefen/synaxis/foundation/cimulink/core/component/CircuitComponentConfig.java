/*
 * Wraps a circuit definition as a component config; a null definition becomes
 * CircuitDefinition.empty(), so definition() never returns null.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;

public record CircuitComponentConfig(CircuitDefinition definition) implements ComponentConfig {
    public CircuitComponentConfig {
        definition = definition == null ? CircuitDefinition.empty() : definition;
    }
}
