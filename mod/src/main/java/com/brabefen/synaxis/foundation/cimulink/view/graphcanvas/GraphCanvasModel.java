/*
 * Contract a graph canvas reads from and reports to: it exposes the viewport, nodes, links,
 * selection and in-progress move or resize previews, and it receives port clicks, selection
 * changes and preview updates. The defaults supply single-node selection and no link selection, so
 * an implementation overrides them only when it supports more.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface GraphCanvasModel<
        N extends GraphCanvasNodeView<P>,
        L extends GraphCanvasLinkView<P>,
        P extends GraphCanvasPortRefView
        > {
    GraphCanvasViewport viewport();

    List<N> nodes();

    List<L> links();

    /**
     * Scans nodes() in order and returns the first id match; a null id gives empty without
     * scanning.
     */
    default Optional<N> node(String nodeId) {
        if (nodeId == null) {
            return Optional.empty();
        }
        return nodes().stream()
                .filter(node -> node.nodeId().equals(nodeId))
                .findFirst();
    }

    String selectedNodeId();

    default Set<String> selectedNodeIds() {
        var selectedNodeId = selectedNodeId();
        return selectedNodeId == null ? Set.of() : Set.of(selectedNodeId);
    }

    default String selectedLinkKey() {
        return null;
    }

    P activeLink();

    GraphCanvasMovePreview movePreview();

    GraphCanvasResizePreview resizePreview();

    void clickPort(P port);

    void setLinkWaypoints(L link, List<GraphLayout.Position> waypoints);

    void selectNode(String nodeId);

    /**
     * Without multi-selection support only the first id is selected, and a null or empty list
     * clears the interaction instead.
     */
    default void selectNodes(List<String> nodeIds) {
        if (nodeIds == null || nodeIds.isEmpty()) {
            clearInteraction();
        } else {
            selectNode(nodeIds.getFirst());
        }
    }

    default void selectLink(String linkKey) {
    }

    default void deleteSelectedLink() {
    }

    void openNodeConfig(String nodeId, float screenX, float screenY);

    void previewMoveNode(String nodeId, int col, int row);

    void finishMoveNode();

    void previewResizeNode(String nodeId, GraphCanvasGridRect rect);

    void finishResizeNode();

    void clearInteraction();

    void refresh();
}
