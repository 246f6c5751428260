/*
 * Grid constants for the legacy circuit editor, and helpers that place a component's box centred
 * in its grid cell. Content size comes from GraphCanvasMetrics.
 */
package com.brabefen.synaxis.content.blocks.circuit.legacy;

import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasMetrics;

final class CircuitEditorMetrics {
    static final int GRID_COLUMNS = 18;
    static final int GRID_ROWS = 14;
    static final int GRID_SIZE = 48;
    static final int BOX_SIZE = 34;
    static final int PORT_SIZE = 5;

    private CircuitEditorMetrics() {
    }

    static double contentWidth() {
        return GraphCanvasMetrics.contentWidth();
    }

    static double contentHeight() {
        return GraphCanvasMetrics.contentHeight();
    }

    /**
     * With GRID_SIZE 48 and BOX_SIZE 34 the inset is 7, so a component at col 2 starts at x = 103.
     */
    static float componentX(CanvasComponent component) {
        return component.col * GRID_SIZE + (GRID_SIZE - BOX_SIZE) / 2f;
    }

    static float componentY(CanvasComponent component) {
        return component.row * GRID_SIZE + (GRID_SIZE - BOX_SIZE) / 2f;
    }
}
