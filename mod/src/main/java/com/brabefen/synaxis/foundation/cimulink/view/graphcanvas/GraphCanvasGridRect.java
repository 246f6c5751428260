/*
 * Grid-cell rectangle whose column and row counts are clamped to at least one; right() and
 * bottom() are exclusive edges.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

public record GraphCanvasGridRect(
        int col,
        int row,
        int columns,
        int rows
) {
    public GraphCanvasGridRect {
        columns = Math.max(1, columns);
        rows = Math.max(1, rows);
    }

    public int right() {
        return col + columns;
    }

    public int bottom() {
        return row + rows;
    }

    /**
     * Touching rectangles do not intersect: col 0 with 2 columns and a rectangle starting at col 2
     * share only an edge.
     */
    public boolean intersects(GraphCanvasGridRect other) {
        return col < other.right()
                && right() > other.col()
                && row < other.bottom()
                && bottom() > other.row();
    }
}
