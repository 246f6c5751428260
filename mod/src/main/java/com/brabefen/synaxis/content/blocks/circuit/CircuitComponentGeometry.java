/*
 * A static facade that exposes the shared graph canvas geometry for CanvasComponent nodes, with
 * each method forwarding straight to GraphCanvasGeometry. Grid rectangles, world rectangles, span
 * limits, port positions and hit tests therefore all come from one implementation, and canvas code
 * in this package can call it without the generic node types. The class holds no state, and its
 * private constructor keeps it from being instantiated.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasGeometry;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasGridRect;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasPortPosition;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasResizeEdge;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasWorldRect;

import java.util.Optional;

final class CircuitComponentGeometry {
    static final int CELL_PADDING = 7;
    static final int PORT_MARKER_SIZE = 5;
    static final int RESIZE_HANDLE_WIDTH = 4;

    private CircuitComponentGeometry() {}

    static GraphCanvasGridRect gridRect(CanvasComponent component) {
        return GraphCanvasGeometry.gridRect(component);
    }

    /**
     * The overloads with explicit col, row and spans measure the component at a placement other
     * than its stored one.
     */
    static GraphCanvasGridRect gridRect(CanvasComponent component, int col, int row, int colSpan) {
        return GraphCanvasGeometry.gridRect(component, col, row, colSpan);
    }

    static GraphCanvasGridRect gridRect(CanvasComponent component, int col, int row, int colSpan, int rowSpan) {
        return GraphCanvasGeometry.gridRect(component, col, row, colSpan, rowSpan);
    }

    static GraphCanvasWorldRect worldRect(CanvasComponent component) {
        return GraphCanvasGeometry.worldRect(component);
    }

    static GraphCanvasWorldRect worldRect(GraphCanvasGridRect rect) {
        return GraphCanvasGeometry.worldRect(rect);
    }

    static int rowSpan(CanvasComponent component) {
        return GraphCanvasGeometry.rowSpan(component);
    }

    /**
     * The effective spans are computed by the shared geometry from the component and an optional
     * requested span.
     */
    static int effectiveColSpan(CanvasComponent component) {
        return GraphCanvasGeometry.effectiveColSpan(component);
    }

    static int effectiveColSpan(CanvasComponent component, int colSpan) {
        return GraphCanvasGeometry.effectiveColSpan(component, colSpan);
    }

    static int effectiveRowSpan(CanvasComponent component, int rowSpan) {
        return GraphCanvasGeometry.effectiveRowSpan(component, rowSpan);
    }

    /**
     * The minimum column and row counts come from the shared geometry for the component's current
     * ports and title.
     */
    static int autoMinCols(CanvasComponent component) {
        return GraphCanvasGeometry.autoMinCols(component);
    }

    static int autoMinRows(CanvasComponent component) {
        return GraphCanvasGeometry.autoMinRows(component);
    }

    /**
     * Empty when the shared geometry cannot place the ref on this component.
     */
    static Optional<GraphCanvasPortPosition> portPosition(CanvasComponent component, EndpointRef ref) {
        return GraphCanvasGeometry.portPosition(component, ref);
    }

    static boolean contains(CanvasComponent component, float worldX, float worldY) {
        return GraphCanvasGeometry.contains(component, worldX, worldY);
    }

    /**
     * The zoom is passed on so the shared code can size the edge hit zone for the current view
     * scale.
     */
    static Optional<GraphCanvasResizeEdge> resizeEdgeAt(CanvasComponent component, float worldX, float worldY, double zoom) {
        return GraphCanvasGeometry.resizeEdgeAt(component, worldX, worldY, zoom);
    }
}
