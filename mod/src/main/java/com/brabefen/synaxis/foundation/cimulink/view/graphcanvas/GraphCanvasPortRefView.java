/*
 * Identifies a port by node id, port name and an output flag.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

public interface GraphCanvasPortRefView {
    String nodeId();

    String portName();

    boolean output();
}
