/*
 * Draws and hit-tests a wire whose two ports sit on the same node, routing it as a rectangular
 * loop around that node instead of a direct line. On a layout change, updatePortPosition reads
 * both connector centres and the node's box in the parent's local layout space, builds a six-point
 * route, sizes this absolutely positioned element to the route's box, and stores the points
 * shifted by the parent's position. The square-cornered rawPoints drive hover and region hit
 * tests, while drawPoints, built from them by roundCorners, is what gets painted. Both lists start
 * empty, so nothing is drawn or hit until a route exists.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.wire;

import com.lowdragmc.lowdraglib2.client.shader.LDLibRenderTypes;
import com.lowdragmc.lowdraglib2.gui.ColorPattern;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.util.DrawerHelper;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphView;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.ModelElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.WireElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.dependency.ModelUpdateVisitor;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node.PortElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.ChangeHint;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel;

import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector2f;
import org.joml.Vector4f;

public class CircuitSelfLoopWireElement extends WireElement {
    /**
     * Smallest gap the route keeps from the node's edges; the real padding grows with node height
     * up to 72.
     */
    private static final float ROUTE_PADDING = 34f;
    /**
     * Margin added on every side of the element box around the route.
     */
    private static final float BORDER = 2f;
    /**
     * Full width of the hit band; the helpers halve it and floor the half at 0.5, so 2 gives 1 on
     * each side of a segment.
     */
    private static final float HIT_WIDTH = 2f;
    /**
     * Base stroke width, scaled by 0.7 normally and 1.1 on hover (4.9 or 7.7).
     */
    private static final float DRAW_WIDTH = 7f;

    /**
     * Route corners after the shift by the parent position; an empty list means there is no route.
     */
    private List<Vector2f> rawPoints = Collections.emptyList();
    private List<Vector2f> drawPoints = Collections.emptyList();

    public CircuitSelfLoopWireElement(WireModel wireModel) {
        super(wireModel);
    }

    public static boolean shouldUseSelfLoopElement(WireModel wire) {
        return CircuitSelfLoopWireModel.isSelfLoop(wire);
    }

    @Override
    protected void buildUI() {
        super.buildUI();
        // Absolute positioning lets the left and top values set in applyBounds place the element
        // directly inside the parent rather than by flow layout.
        getLayout().positionType(TaffyPosition.ABSOLUTE);
    }

    protected void updatePortPosition() {
        var graphView = getGraphView();
        // Without a graph view or parent no coordinates can be converted, so the previous route is
        // kept.
        if (graphView == null || getParent() == null) return;

        var fromPort = getModel().getFromPort();
        var toPort = getModel().getToPort();
        // If the ports no longer share a node, both lists are cleared so the wire is neither drawn
        // nor hit.
        if (!CircuitSelfLoopWireModel.isSelfLoop(fromPort, toPort)) {
            rawPoints = Collections.emptyList();
            drawPoints = Collections.emptyList();
            return;
        }

        var start = portAnchor(graphView, fromPort);
        var end = portAnchor(graphView, toPort);
        var nodeElement = graphView.getModelElement(fromPort.getNodeModel());
        // A missing anchor or node element also keeps the previous route instead of clearing it.
        if (start == null || end == null || nodeElement == null) return;

        var bounds = nodeBounds(nodeElement);
        if (bounds == null) return;

        // Route out of the right side, around the top or bottom of the node, and back in from the left
        float padding = Math.max(ROUTE_PADDING, Math.min(72f, bounds.height() * 0.45f));
        float routeRight = bounds.right() + padding;
        float routeLeft = bounds.left() - padding;
        float centerY = (bounds.top() + bounds.bottom()) * 0.5f;
        float averagePortY = (start.y + end.y) * 0.5f;
        // Smaller y is higher, so the loop passes above the node when the ports sit in its upper
        // half and below it otherwise, including when exactly centred.
        float routeY = averagePortY < centerY ? bounds.top() - padding : bounds.bottom() + padding;

        // Exit right at the start height, go vertically to routeY, cross past the node, return
        // vertically to the end height, and enter the end port from the left.
        var points = List.of(
                start,
                new Vector2f(routeRight, start.y),
                new Vector2f(routeRight, routeY),
                new Vector2f(routeLeft, routeY),
                new Vector2f(routeLeft, end.y),
                end
        );
        // Must run before the points are stored: it sizes the element from the local coordinates
        // and then shifts the same Vector2f objects in place.
        applyBounds(points);
        rawPoints = points;
        // Built after the shift, so the painted path and the hit-tested path share one coordinate
        // space.
        drawPoints = roundCorners(rawPoints, 8f, 5);
    }

    @Override
    public void updateUIFromModel(ModelUpdateVisitor visitor) {
        super.updateUIFromModel(visitor);
        // The route is rebuilt only on layout hints; other changes keep the stored points.
        if (visitor.hasHint(ChangeHint.LAYOUT)) {
            updatePortPosition();
        }
    }

    @Override
    public void drawBackgroundAdditional(@NotNull GUIContext guiContext) {
        if (drawPoints.isEmpty()) return;

        // Selection paints both ends blue; otherwise the colour runs from the output port's type
        // colour to the input port's.
        boolean isSelected = isSelected() || isUnderRegionSelection();
        boolean isOver = isHover();
        int outputColor = isSelected ? ColorPattern.BLUE.color : portColor(getModel().getFromPort());
        int inputColor = isSelected ? ColorPattern.BLUE.color : portColor(getModel().getToPort());
        // The mask caps the alpha byte at 0x77 and keeps RGB, so an opaque 0xFF336699 becomes
        // 0x77336699.
        if (!isActive()) {
            outputColor &= 0x77FFFFFF;
            inputColor &= 0x77FFFFFF;
        }

        DrawerHelper.drawTexLines(
                guiContext.graphics,
                LDLibRenderTypes.graphWire(),
                drawPoints,
                outputColor,
                inputColor,
                (isOver ? 1.1f : 0.7f) * DRAW_WIDTH
        );
    }

    public boolean isIntersectWithPoint(double x, double y) {
        // The element-box check rejects most points cheaply before the per-segment tests.
        if (rawPoints.size() < 2 || !isInsideElementRect(x, y)) return false;
        var mouse = new Vector2f((float) x, (float) y);
        // Uses the square-cornered rawPoints, so the hit area follows the unrounded route.
        for (int i = 0; i < rawPoints.size() - 1; i++) {
            if (isMouseOverLine(mouse, rawPoints.get(i), rawPoints.get(i + 1), HIT_WIDTH)) {
                return true;
            }
        }
        return false;
    }

    public boolean isOverlapping(float x, float y, float width, float height) {
        if (rawPoints.size() < 2 || !overlapsElementRect(x, y, width, height)) return false;
        // Packs x, y, width and height in that order, as isRectOverlapping reads z and w as width
        // and height.
        var rect = new Vector4f(x, y, width, height);
        for (int i = 0; i < rawPoints.size() - 1; i++) {
            if (isRectOverlapping(rect, rawPoints.get(i), rawPoints.get(i + 1), HIT_WIDTH)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canBeRegionSelected(Vector4f rect) {
        var graphView = getGraphView();
        if (graphView == null) return false;
        var model = getModel();
        var fromPort = model.getFromPort();
        var toPort = model.getToPort();
        if (fromPort == null || toPort == null) {
            return false;
        }

        var fromNode = graphView.getModelElement(fromPort.getNodeModel());
        if (fromNode == null) {
            return false;
        }

        boolean fromNodeSelected = fromNode.canBeRegionSelected(rect);
        return fromNodeSelected || super.canBeRegionSelected(rect);
    }

    /**
     * Edges count as inside.
     */
    private boolean isInsideElementRect(double x, double y) {
        float left = getPositionX();
        float top = getPositionY();
        return x >= left && x <= left + getSizeWidth() && y >= top && y <= top + getSizeHeight();
    }

    /**
     * Strict comparisons, so boxes that only touch edges do not overlap.
     */
    private boolean overlapsElementRect(float x, float y, float width, float height) {
        float left = getPositionX();
        float top = getPositionY();
        float elementWidth = getSizeWidth();
        float elementHeight = getSizeHeight();
        return left < x + width && left + elementWidth > x && top < y + height && top + elementHeight > y;
    }

    /**
     * Takes the centre of the port's connector icon, maps it to world space through the port
     * element, then into the parent's local layout space; gives null if the port is missing or not
     * shown as a PortElement.
     */
    private Vector2f portAnchor(GraphView graphView, PortModel port) {
        if (port == null) return null;
        if (!(graphView.getModelElement(port) instanceof PortElement portElement)) return null;
        UIElement icon = portElement.getConnector().getConnectorIcon();
        var worldPoint = portElement.getWorldMouse(
                icon.getPositionX() + icon.getSizeWidth() * 0.5f,
                icon.getPositionY() + icon.getSizeHeight() * 0.5f
        );
        return getParent().worldToLocalLayoutOffset(worldPoint);
    }

    private Bounds nodeBounds(ModelElement nodeElement) {
        if (getParent() == null) return null;
        // Both corners are converted separately and then ordered with min and max, so the box
        // stays valid even if the conversion flips an axis.
        var topLeft = getParent().worldToLocalLayoutOffset(nodeElement.getWorldMouse(nodeElement.getPositionX(), nodeElement.getPositionY()));
        var bottomRight = getParent().worldToLocalLayoutOffset(nodeElement.getWorldMouse(nodeElement.getPositionX() + nodeElement.getSizeWidth(), nodeElement.getPositionY() + nodeElement.getSizeHeight()));
        return new Bounds(Math.min(topLeft.x, bottomRight.x), Math.min(topLeft.y, bottomRight.y), Math.max(topLeft.x, bottomRight.x), Math.max(topLeft.y, bottomRight.y));
    }

    /**
     * Sets the layout to the route's bounding box plus BORDER, then adds the parent position to
     * each point in place; points spanning x 10 to 110 and y 20 to 80 give left 8, top 18, width
     * 104, height 64.
     */
    private void applyBounds(List<Vector2f> points) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (var point : points) {
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
        }

        getLayout().left(minX - BORDER).top(minY - BORDER).width(maxX - minX + BORDER * 2).height(maxY - minY + BORDER * 2);
        var relativeStart = new Vector2f(getParent().getPositionX(), getParent().getPositionY());
        for (var point : points) {
            point.add(relativeStart);
        }
    }

    private static int portColor(PortModel port) {
        // A null port gives -1, which is opaque white as ARGB.
        return port == null ? -1 : port.getDataTypeHandle().getTypeColor();
    }

    /**
     * Projects the mouse onto the segment, clamps the parameter to [0, 1], and compares the
     * squared distance to the nearest point with the squared half width; for segment (0,0) to
     * (10,0) and mouse (5, 0.8), t is 0.5 and 0.64 <= 1, so it hits.
     */
    private static boolean isMouseOverLine(Vector2f mousePos, Vector2f startPos, Vector2f endPos, float width) {
        float halfWidth = Math.max(0.5f, width * 0.5f);
        float abx = endPos.x - startPos.x;
        float aby = endPos.y - startPos.y;
        float ab2 = abx * abx + aby * aby;
        // A near zero-length segment falls back to a distance check against its start point.
        if (ab2 < 1e-6f) {
            float dx = mousePos.x - startPos.x;
            float dy = mousePos.y - startPos.y;
            return dx * dx + dy * dy <= halfWidth * halfWidth;
        }

        float amx = mousePos.x - startPos.x;
        float amy = mousePos.y - startPos.y;
        float t = (amx * abx + amy * aby) / ab2;
        float clamped = Math.max(0f, Math.min(1f, t));
        float closestX = startPos.x + clamped * abx;
        float closestY = startPos.y + clamped * aby;
        float dx = mousePos.x - closestX;
        float dy = mousePos.y - closestY;
        return dx * dx + dy * dy <= halfWidth * halfWidth;
    }

    /**
     * Grows the rectangle by the half width, then counts a hit if either endpoint lies inside or
     * the segment crosses it; min and max also accept negative widths or heights.
     */
    private static boolean isRectOverlapping(Vector4f rect, Vector2f startPos, Vector2f endPos, float width) {
        float halfWidth = Math.max(0.5f, width * 0.5f);
        float minX = Math.min(rect.x, rect.x + rect.z) - halfWidth;
        float maxX = Math.max(rect.x, rect.x + rect.z) + halfWidth;
        float minY = Math.min(rect.y, rect.y + rect.w) - halfWidth;
        float maxY = Math.max(rect.y, rect.y + rect.w) + halfWidth;
        if (pointInAabb(startPos.x, startPos.y, minX, minY, maxX, maxY) || pointInAabb(endPos.x, endPos.y, minX, minY, maxX, maxY)) {
            return true;
        }
        return segmentIntersectsAabb(startPos.x, startPos.y, endPos.x, endPos.y, minX, minY, maxX, maxY);
    }

    private static boolean pointInAabb(float x, float y, float minX, float minY, float maxX, float maxY) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    /**
     * Slab clipping: each axis narrows the segment parameter range [0, 1], and an empty range
     * means no intersection.
     */
    private static boolean segmentIntersectsAabb(float x0, float y0, float x1, float y1, float minX, float minY, float maxX, float maxY) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float tMin = 0f;
        float tMax = 1f;

        // An axis the segment runs parallel to only needs its fixed coordinate to lie within that
        // slab.
        if (Math.abs(dx) < 1e-8f) {
            if (x0 < minX || x0 > maxX) return false;
        } else {
            float inv = 1f / dx;
            float t1 = (minX - x0) * inv;
            float t2 = (maxX - x0) * inv;
            // A negative direction gives the entry and exit values reversed, so they are swapped.
            if (t1 > t2) {
                float tmp = t1;
                t1 = t2;
                t2 = tmp;
            }
            tMin = Math.max(tMin, t1);
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return false;
        }

        if (Math.abs(dy) < 1e-8f) {
            return y0 >= minY && y0 <= maxY;
        }

        float inv = 1f / dy;
        float t1 = (minY - y0) * inv;
        float t2 = (maxY - y0) * inv;
        if (t1 > t2) {
            float tmp = t1;
            t1 = t2;
            t2 = tmp;
        }
        tMin = Math.max(tMin, t1);
        tMax = Math.min(tMax, t2);
        return tMin <= tMax;
    }

    /**
     * Only the height is needed for the padding; the edges set the route lines.
     */
    private record Bounds(float left, float top, float right, float bottom) {
        float height() {
            return bottom - top;
        }
    }
}
