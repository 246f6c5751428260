/*
 * Converts graph-canvas nodes between grid cells and world coordinates, using a fixed 48-unit
 * cell, and answers hit tests on them. A node's stored spans are raised to a minimum derived from
 * its text length and port counts, and the rectangles, port positions and hit tests all use these
 * effective spans. World rectangles are inset by CELL_PADDING from the cell edges but kept at
 * least MIN_BODY_WIDTH wide and tall. Ports are spread evenly down the node's left side for inputs
 * and right side for outputs. resizeEdgeAt picks the nearest edge within a zoom-scaled tolerance.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

import java.util.List;
import java.util.Optional;

public final class GraphCanvasGeometry {
    public static final int CELL_PADDING = 7;
    public static final int PORT_MARKER_SIZE = 5;
    public static final int RESIZE_HANDLE_WIDTH = 4;

    private static final int TEXT_CHAR_WIDTH = 5;
    private static final int MIN_BODY_WIDTH = 34;
    private static final int TEXT_GUTTER = 24;
    private static final int PORTS_PER_ROW = 4;

    private GraphCanvasGeometry() {}

    public static GraphCanvasGridRect gridRect(GraphCanvasNodeView<?> node) {
        return gridRect(node, node.col(), node.row(), node.colSpan(), node.rowSpan());
    }

    public static GraphCanvasGridRect gridRect(GraphCanvasNodeView<?> node, int col, int row, int colSpan) {
        return gridRect(node, col, row, colSpan, node.rowSpan());
    }

    public static GraphCanvasGridRect gridRect(GraphCanvasNodeView<?> node, int col, int row, int colSpan, int rowSpan) {
        return new GraphCanvasGridRect(col, row, effectiveColSpan(node, colSpan), effectiveRowSpan(node, rowSpan));
    }

    public static GraphCanvasWorldRect worldRect(GraphCanvasNodeView<?> node) {
        return worldRect(gridRect(node));
    }

    public static GraphCanvasWorldRect worldRect(GraphCanvasGridRect rect) {
        // Example: col 1, row 0, 2 columns, 1 row gives left 55, top 7, right 137 and bottom 41.
        // The bottom already equals top + 34, so the minimum leaves it as it is.
        float left = rect.col() * 48 + CELL_PADDING;
        float top = rect.row() * 48 + CELL_PADDING;
        float right = rect.right() * 48 - CELL_PADDING;
        float bottom = rect.bottom() * 48 - CELL_PADDING;
        return new GraphCanvasWorldRect(left, top, Math.max(left + MIN_BODY_WIDTH, right), Math.max(top + MIN_BODY_WIDTH, bottom));
    }

    public static int rowSpan(GraphCanvasNodeView<?> node) {
        return effectiveRowSpan(node, node.rowSpan());
    }

    public static int effectiveColSpan(GraphCanvasNodeView<?> node) {
        return effectiveColSpan(node, node.colSpan());
    }

    public static int effectiveColSpan(GraphCanvasNodeView<?> node, int colSpan) {
        // Example: a stored span of 0 is raised to 1, then to autoMinCols if that is larger, say
        // 2.
        return Math.max(Math.max(1, colSpan), autoMinCols(node));
    }

    public static int effectiveRowSpan(GraphCanvasNodeView<?> node, int rowSpan) {
        return Math.max(Math.max(1, rowSpan), autoMinRows(node));
    }

    public static int autoMinCols(GraphCanvasNodeView<?> node) {
        int longestText = node.nodeTitle().getString().length();
        for (GraphCanvasPortView port : node.inputPorts()) {
            longestText = Math.max(longestText, port.portName().length());
        }
        for (GraphCanvasPortView port : node.outputPorts()) {
            longestText = Math.max(longestText, port.portName().length());
        }
        // Example: a longest text of 10 characters needs 24 + 50 + 14 = 88 units; 88 / 48 rounds
        // up to 2 columns.
        int requiredPixels = TEXT_GUTTER + longestText * TEXT_CHAR_WIDTH + CELL_PADDING * 2;
        return Math.max(1, (int) Math.ceil(requiredPixels / 48.0));
    }

    public static int autoMinRows(GraphCanvasNodeView<?> node) {
        // Example: 5 inputs and 2 outputs give ceil(5/4) = 2 and ceil(2/4) = 1, so 2 rows. A node
        // with no ports still gets 1 row.
        return Math.max(1, Math.max(spanForPorts(node.inputPorts()), spanForPorts(node.outputPorts())));
    }

    public static <P extends GraphCanvasPortRefView> Optional<GraphCanvasPortPosition> portPosition(GraphCanvasNodeView<P> node, P ref) {
        return portPosition(node, ref, worldRect(node));
    }

    public static <P extends GraphCanvasPortRefView> Optional<GraphCanvasPortPosition> portPosition(
            GraphCanvasNodeView<P> node,
            P ref,
            GraphCanvasWorldRect rect
    ) {
        // Ports are matched by name within the side given by ref.output(), and the first match
        // wins. An unknown name yields an empty result.
        List<? extends GraphCanvasPortView> ports = ref.output() ? node.outputPorts() : node.inputPorts();
        int index = -1;
        for (int i = 0; i < ports.size(); i++) {
            if (ports.get(i).portName().equals(ref.portName())) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return Optional.empty();
        }
        float x = ref.output() ? rect.right() : rect.left();
        // Dividing by count + 1 keeps ports off the corners. Example: height 34 with 2 ports gives
        // a step of about 11.33, so the ports sit at top + 11.33 and top + 22.67.
        float step = rect.height() / (ports.size() + 1F);
        float y = rect.top() + step * (index + 1);
        return Optional.of(new GraphCanvasPortPosition(x, y));
    }

    public static boolean contains(GraphCanvasNodeView<?> node, float worldX, float worldY) {
        return worldRect(node).contains(worldX, worldY);
    }

    public static Optional<GraphCanvasResizeEdge> resizeEdgeAt(GraphCanvasNodeView<?> node, float worldX, float worldY, double zoom) {
        GraphCanvasWorldRect rect = worldRect(node);
        // The tolerance is in world units and never drops below 4. Zoom is clamped at 0.25, so
        // zoom 1 gives 4, zoom 0.5 gives 8, and any zoom of 0.25 or less gives 16.
        float tolerance = Math.max(RESIZE_HANDLE_WIDTH, (float) (RESIZE_HANDLE_WIDTH / Math.max(0.25, zoom)));
        // Points outside the rectangle grown by the tolerance are rejected early. Points just
        // inside an edge still count, because each check below uses the absolute distance.
        if (worldX < rect.left() - tolerance || worldX > rect.right() + tolerance
                || worldY < rect.top() - tolerance || worldY > rect.bottom() + tolerance) {
            return Optional.empty();
        }

        GraphCanvasResizeEdge nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        // Side edges are checked before top and bottom. Because of the strict less-than, a tie
        // such as a point exactly at a corner resolves to LEFT or RIGHT.
        if (worldY >= rect.top() - tolerance && worldY <= rect.bottom() + tolerance) {
            float left = Math.abs(worldX - rect.left());
            if (left <= tolerance && left < nearestDistance) {
                nearest = GraphCanvasResizeEdge.LEFT;
                nearestDistance = left;
            }
            float right = Math.abs(worldX - rect.right());
            if (right <= tolerance && right < nearestDistance) {
                nearest = GraphCanvasResizeEdge.RIGHT;
                nearestDistance = right;
            }
        }
        if (worldX >= rect.left() - tolerance && worldX <= rect.right() + tolerance) {
            float top = Math.abs(worldY - rect.top());
            if (top <= tolerance && top < nearestDistance) {
                nearest = GraphCanvasResizeEdge.TOP;
                nearestDistance = top;
            }
            float bottom = Math.abs(worldY - rect.bottom());
            if (bottom <= tolerance && bottom < nearestDistance) {
                nearest = GraphCanvasResizeEdge.BOTTOM;
            }
        }
        return Optional.ofNullable(nearest);
    }

    private static int spanForPorts(List<? extends GraphCanvasPortView> ports) {
        // A null list counts as zero ports.
        return (int) Math.ceil((ports == null ? 0 : ports.size()) / (double) PORTS_PER_ROW);
    }
}
