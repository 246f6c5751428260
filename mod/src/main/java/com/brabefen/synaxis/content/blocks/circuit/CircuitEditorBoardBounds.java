/*
 * Works out the board extent and each node's displayed rectangle, counting any move or resize that
 * is still being dragged. Both methods forward to GraphCanvasBoardBounds, so previews affect the
 * layout and the bounds the same way.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasBoardBounds;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasGridRect;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasMovePreview;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasResizePreview;

import java.util.List;

final class CircuitEditorBoardBounds {
    private CircuitEditorBoardBounds() {}

    static GraphCanvasBoardBounds.Bounds from(
            List<CanvasComponent> components,
            GraphCanvasMovePreview movePreview,
            GraphCanvasResizePreview resizePreview
    ) {
        return GraphCanvasBoardBounds.from(components, movePreview, resizePreview);
    }

    static GraphCanvasGridRect displayRect(
            CanvasComponent component,
            GraphCanvasMovePreview movePreview,
            GraphCanvasResizePreview resizePreview
    ) {
        return GraphCanvasBoardBounds.displayRect(component, movePreview, resizePreview);
    }
}
