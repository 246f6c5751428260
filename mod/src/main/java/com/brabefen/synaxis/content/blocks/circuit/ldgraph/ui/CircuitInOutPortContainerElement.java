/*
 * Reuses the shared Synaxis port container for circuit nodes and changes only how each port's
 * element is built.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortNodeModel;
import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisInOutPortContainerElement;

import java.util.function.Predicate;

public class CircuitInOutPortContainerElement extends SynaxisInOutPortContainerElement {
    public CircuitInOutPortContainerElement(PortNodeModel portNodeModel, Predicate<PortModel> portFilter, CircuitLdNodeUi nodeUi) {
        // Each port element is built as a CircuitPortElement that shares the given nodeUi.
        super(portNodeModel, portFilter, port -> new CircuitPortElement(port, nodeUi));
    }
}
