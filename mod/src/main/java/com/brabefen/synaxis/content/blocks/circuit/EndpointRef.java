/*
 * Names one port of a component, exposing componentId and port under GraphCanvasPortRefView's
 * nodeId and portName.
 */
package com.brabefen.synaxis.content.blocks.circuit;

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
