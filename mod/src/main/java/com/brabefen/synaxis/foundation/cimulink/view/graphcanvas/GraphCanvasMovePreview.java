/*
 * Records where a dragged node would land, plus each moved node's rectangle during a group drag,
 * and whether that placement is valid.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

import java.util.Map;
import java.util.Optional;

public record GraphCanvasMovePreview(
        String nodeId,
        int col,
        int row,
        boolean valid,
        Map<String, GraphCanvasGridRect> rects
) {
    public GraphCanvasMovePreview(String nodeId, int col, int row, boolean valid) {
        this(nodeId, col, row, valid, Map.of());
    }

    /**
     * Null becomes an empty map and any other map is copied, so later changes by the caller don't
     * reach the preview.
     */
    public GraphCanvasMovePreview {
        rects = rects == null ? Map.of() : Map.copyOf(rects);
    }

    public boolean includes(String candidateNodeId) {
        return nodeId.equals(candidateNodeId) || rects.containsKey(candidateNodeId);
    }

    public Optional<GraphCanvasGridRect> rectFor(String candidateNodeId) {
        return Optional.ofNullable(rects.get(candidateNodeId));
    }

    public boolean groupMove() {
        return rects.size() > 1;
    }
}
