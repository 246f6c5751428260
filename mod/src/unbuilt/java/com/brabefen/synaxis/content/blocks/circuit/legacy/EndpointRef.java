/*
 * Names one port of one component, with a flag for the output side, and exposes it to the graph
 * canvas by mapping componentId to nodeId and port to portName.
 */
package com.brabefen.synaxis.content.blocks.circuit.legacy;

import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasPortRefView;

record EndpointRef(String componentId, String port, boolean output) implements GraphCanvasPortRefView {

    @Override
    public String nodeId() {
        return componentId;
    }

    @Override
    public String portName() {
        return port;
    }
    
}
