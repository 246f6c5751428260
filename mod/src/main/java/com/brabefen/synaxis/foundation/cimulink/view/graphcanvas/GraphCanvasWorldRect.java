package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

/**
 * A node's rectangle in canvas world units; the float counterpart of GraphCanvasGridRect.
 */
public record GraphCanvasWorldRect(
        float left,
        float top,
        float right,
        float bottom
) {
    public float height() {
        return bottom - top;
    }

    /**
     * Edges are half-open, like GraphCanvasGridRect's, so a point on the right or bottom edge is
     * outside.
     */
    public boolean contains(float x, float y) {
        return x >= left && x < right && y >= top && y < bottom;
    }
}
