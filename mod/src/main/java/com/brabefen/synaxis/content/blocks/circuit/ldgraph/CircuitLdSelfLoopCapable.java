/*
 * Lets a node opt in to wires linking its own ports.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph;

public interface CircuitLdSelfLoopCapable {
    boolean allowsSelfLoop();
}
