/*
 * The canvas reads its viewport, nodes, links, selection, active link and drag previews from this
 * interface. It calls back into the interface for port clicks, waypoint edits, selection, node
 * config, move and resize previews and their finish steps, clearing and refresh.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;

import java.util.List;
import java.util.Optional;

public interface GraphCanvasModel<N extends GraphCanvasNodeView<P>, L extends GraphCanvasLinkView<P>, P extends GraphCanvasPortRefView> {
    GraphCanvasViewport viewport();

    List<N> nodes();

    List<L> links();

    /**
     * Linear search that returns the first node whose id matches; a null id finds nothing.
     */
    default Optional<N> node(String nodeId) {
        if (nodeId == null) {
            return Optional.empty();
        }
        return nodes().stream().filter(node -> node.nodeId().equals(nodeId)).findFirst();
    }

    String selectedNodeId();

    /**
     * Link selection is optional: by default nothing is selected, and selectLink and
     * deleteSelectedLink do nothing.
     */
    default String selectedLinkKey() {
        return null;
    }

    P activeLink();

    GraphCanvasMovePreview movePreview();

    GraphCanvasResizePreview resizePreview();

    void clickPort(P port);

    void setLinkWaypoints(L link, List<GraphLayout.Position> waypoints);

    void selectNode(String nodeId);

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
