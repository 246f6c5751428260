/*
 * A port's name and type label, plus a colour int with a fixed default.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

public interface GraphCanvasPortView {
    String portName();

    String typeLabel();

    default int typeColor() {
        return 0xFF3F638F;
    }
}
