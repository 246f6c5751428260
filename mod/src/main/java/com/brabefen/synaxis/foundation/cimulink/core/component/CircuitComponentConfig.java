/*
 * Configuration record holding a circuit definition and its graph layout, the config a circuit
 * component type reads.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;

public record CircuitComponentConfig(CircuitDefinition definition, GraphLayout layout) implements ComponentConfig {

    public CircuitComponentConfig(CircuitDefinition definition) {
        this(definition, GraphLayout.empty());
    }

    public CircuitComponentConfig {
        // Null parts become empty values, so definition() and layout() never return null.
        definition = definition == null ? CircuitDefinition.empty() : definition;
        layout = layout == null ? GraphLayout.empty() : layout;
    }

}
