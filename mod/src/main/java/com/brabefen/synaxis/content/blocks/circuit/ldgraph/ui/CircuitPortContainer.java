/*
 * Hands the shared port container a factory that builds each port as a CircuitPortElement bound to
 * the node UI.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui;

import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisPortContainer;

public class CircuitPortContainer extends SynaxisPortContainer {
    public CircuitPortContainer(CircuitLdNodeUi nodeUi) {
        super(port -> new CircuitPortElement(port, nodeUi));
    }
}
