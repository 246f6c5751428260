/*
 * Computes the pixel rectangle a graph canvas board must cover so that every node fits with a
 * margin, placing each node where an in-progress move or resize would put it. from folds each
 * node's display rectangle, chosen by displayRect, into running grid-cell extremes and then scales
 * those extremes to pixels.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

import java.util.List;
import java.util.Optional;

public final class GraphCanvasBoardBounds {
    private static final int MARGIN_CELLS = 2;

    private GraphCanvasBoardBounds() {
    }

    public static Bounds from(
            List<? extends GraphCanvasNodeView<?>> nodes,
            GraphCanvasMovePreview movePreview,
            GraphCanvasResizePreview resizePreview
    ) {
        // The extremes start from a fixed block of cells, -2 through 3, so an empty node list
        // still yields bounds: minX = (-2 - 2) * 48 = -192 and maxX = (3 + 2) * 48 = 240.
        int minCol = -MARGIN_CELLS;
        int minRow = -MARGIN_CELLS;
        int maxCol = 3;
        int maxRow = 3;
        for (GraphCanvasNodeView<?> node : nodes) {
            var rect = displayRect(node, movePreview, resizePreview);
            minCol = Math.min(minCol, rect.col());
            minRow = Math.min(minRow, rect.row());
            maxCol = Math.max(maxCol, rect.right());
            maxRow = Math.max(maxRow, rect.bottom());
        }
        // 48 pixels per grid cell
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
        // Priority order: a resize preview for this node wins, then this node's entry in the move
        // preview's rects map, then the lead col/row if this is the dragged node, and finally the
        // stored position. Spans always come from the node itself.
        if (resizePreview != null && resizePreview.nodeId().equals(node.nodeId())) {
            return resizePreview.rect();
        }
        var previewRect = Optional.ofNullable(movePreview)
                .flatMap(preview -> preview.rectFor(node.nodeId()));
        if (previewRect.isPresent()) {
            return previewRect.get();
        }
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
