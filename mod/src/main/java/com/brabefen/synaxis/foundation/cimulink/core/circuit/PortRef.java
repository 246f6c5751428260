/*
 * Addresses one port on one node, or on the circuit boundary through the reserved input and output
 * ids. Record equality on node and port lets it key the maps of signal values and links.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;

public record PortRef(NodeId node, String port) {
    public PortRef {
        if (node == null) {
            throw new IllegalArgumentException("Port reference has no node");
        }
        port = CimulinkNames.requireName(port, "port reference");
    }

    public static PortRef of(NodeId node, String port) {
        return new PortRef(node, port);
    }

    public static PortRef publicInput(String port) {
        return new PortRef(NodeId.PUBLIC_INPUTS, port);
    }

    public static PortRef publicOutput(String port) {
        return new PortRef(NodeId.PUBLIC_OUTPUTS, port);
    }

    public boolean isPublicInput() {
        return node.isPublicInputs();
    }

    public boolean isPublicOutput() {
        return node.isPublicOutputs();
    }

    /**
     * Prints as node.port, for example $inputs.x or adder.sum, which is the text the formatter
     * sorts by.
     */
    @Override
    public String toString() {
        return node + "." + port;
    }
}
