/*
 * Names a node, with the value passed through CimulinkNames.requireName. The two reserved ids
 * stand for the circuit's public inputs and outputs, so references to the circuit boundary take
 * the same form as references to nodes.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;

public record NodeId(String value) {
    public static final NodeId PUBLIC_INPUTS = new NodeId("$inputs");
    public static final NodeId PUBLIC_OUTPUTS = new NodeId("$outputs");

    public NodeId {
        value = CimulinkNames.requireName(value, "node");
    }

    public boolean isPublicInputs() {
        return this.equals(PUBLIC_INPUTS);
    }

    public boolean isPublicOutputs() {
        return this.equals(PUBLIC_OUTPUTS);
    }

    public boolean isSystem() {
        return isPublicInputs() || isPublicOutputs();
    }

    @Override
    public String toString() {
        return value;
    }
}
