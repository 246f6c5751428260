/*
 * Fixed canvas sizes; content spans 18×48 = 864 by 14×48 = 672 units.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

public final class GraphCanvasMetrics {
    public static final int GRID_COLUMNS = 18;
    public static final int GRID_ROWS = 14;
    public static final int GRID_SIZE = 48;
    public static final int BOX_SIZE = 34;
    public static final int PORT_SIZE = 5;

    private GraphCanvasMetrics() {
    }

    public static double contentWidth() {
        return GRID_COLUMNS * GRID_SIZE;
    }

    public static double contentHeight() {
        return GRID_ROWS * GRID_SIZE;
    }
}
