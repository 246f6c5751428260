/*
 * Forwarding layer that lets the legacy circuit editor ask GraphCanvasBoardBounds for the board
 * extent and for one component's display rect. The current move and resize previews are passed
 * through with the components. It holds no state and cannot be instantiated.
 */
package com.brabefen.synaxis.content.blocks.circuit.legacy;

import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasBoardBounds;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasGridRect;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasMovePreview;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasResizePreview;

import java.util.List;

final class CircuitEditorBoardBounds {
    private CircuitEditorBoardBounds() {
    }

    static GraphCanvasBoardBounds.Bounds from(
            List<CanvasComponent> components,
            GraphCanvasMovePreview movePreview,
            GraphCanvasResizePreview resizePreview
    ) {
        return GraphCanvasBoardBounds.from(components, movePreview, resizePreview);
    }

    /**
     * Takes the same preview arguments as from, applied to a single component.
     */
    static GraphCanvasGridRect displayRect(
            CanvasComponent component,
            GraphCanvasMovePreview movePreview,
            GraphCanvasResizePreview resizePreview
    ) {
        return GraphCanvasBoardBounds.displayRect(component, movePreview, resizePreview);
    }
}
