/*
 * Computes the world-space extent of the board from its nodes. While a node is being moved or
 * resized, its previewed rectangle is used, so the bounds follow the drag. Each rectangle goes
 * through GraphCanvasGeometry's effective-span rules before it is measured.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

import java.util.List;
import java.util.Optional;

public final class GraphCanvasBoardBounds {
    private static final int MARGIN_CELLS = 2;

    private GraphCanvasBoardBounds() {}

    public static Bounds from(
            List<? extends GraphCanvasNodeView<?>> nodes,
            GraphCanvasMovePreview movePreview,
            GraphCanvasResizePreview resizePreview
    ) {
        // The starting box of cells -2 to 3 is always included, and the margin is added again
        // below. An empty node list therefore yields (-192, -192, 240, 240).
        int minCol = -MARGIN_CELLS;
        int minRow = -MARGIN_CELLS;
        int maxCol = 3;
        int maxRow = 3;
        for (GraphCanvasNodeView<?> node : nodes) {
            GraphCanvasGridRect rect = displayRect(node, movePreview, resizePreview);
            minCol = Math.min(minCol, rect.col());
            minRow = Math.min(minRow, rect.row());
            maxCol = Math.max(maxCol, rect.right());
            maxRow = Math.max(maxRow, rect.bottom());
        }
        return new Bounds(
                (minCol - MARGIN_CELLS) * 48,
                (minRow - MARGIN_CELLS) * 48,
                (maxCol + MARGIN_CELLS) * 48,
                (maxRow + MARGIN_CELLS) * 48
        );
    }

    public static GraphCanvasGridRect displayRect(
            GraphCanvasNodeView<?> node,
            GraphCanvasMovePreview movePreview,
            GraphCanvasResizePreview resizePreview
    ) {
        // A resize preview replaces the node's whole rectangle and takes precedence over a move
        // preview for the same node.
        if (resizePreview != null && resizePreview.nodeId().equals(node.nodeId())) {
            return resizePreview.rect();
        }
        // A move preview changes only the column and row. The spans still come from the node and
        // are raised to their effective minimums.
        int col = Optional.ofNullable(movePreview)
                .filter(preview -> preview.nodeId().equals(node.nodeId()))
                .map(GraphCanvasMovePreview::col)
                .orElse(node.col());
        int row = Optional.ofNullable(movePreview)
                .filter(preview -> preview.nodeId().equals(node.nodeId()))
                .map(GraphCanvasMovePreview::row)
                .orElse(node.row());
        return GraphCanvasGeometry.gridRect(node, col, row, node.colSpan(), node.rowSpan());
    }

    public record Bounds(double minX, double minY, double maxX, double maxY) {
    }
}
