/*
 * The four edges: left, right, top and bottom.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

public enum GraphCanvasResizeEdge {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM
}
