/*
 * Builds layout node ids for a circuit's public input and output ports by prefixing the port name,
 * so an input and an output with the same name get distinct ids.
 */
package com.brabefen.synaxis.foundation.cimulink.view.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;

public final class CircuitLayerLayoutIds {
    public static final float GRID_SIZE = 32.0f;

    private static final String PUBLIC_INPUT_LAYOUT_PREFIX = "public_input_";
    private static final String PUBLIC_OUTPUT_LAYOUT_PREFIX = "public_output_";

    private CircuitLayerLayoutIds() {}

    public static NodeId publicInput(String portName) {
        return new NodeId(PUBLIC_INPUT_LAYOUT_PREFIX + portName);
    }

    public static NodeId publicOutput(String portName) {
        return new NodeId(PUBLIC_OUTPUT_LAYOUT_PREFIX + portName);
    }
}
