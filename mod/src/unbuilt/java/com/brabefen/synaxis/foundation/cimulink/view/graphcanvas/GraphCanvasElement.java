/*
 * Draws and drives an interactive node-and-link canvas inside a UI element. Nodes, ports and link
 * routes come from a shared model, and a viewport converts between local screen pixels and world
 * coordinates. The mouse listeners decide what each press hits (a port, a link segment, a node
 * resize edge, a node body or empty space) and start the matching drag state. Each move then feeds
 * a preview back to the model, and mouse-up commits or drops that state. Every frame re-syncs the
 * viewport size and content bounds, then paints the background, grid, links, pending link, nodes
 * and tooltip inside a scissor.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.joml.Vector2f;

/**
 * Generic over node, link and port-reference view types, with P shared by node port lists and link
 * endpoints so the same reference type can be looked up either way.
 */
public class GraphCanvasElement<N extends GraphCanvasNodeView<P>, L extends GraphCanvasLinkView<P>, P extends GraphCanvasPortRefView> extends UIElement {
    /**
     * Colors are packed ARGB ints as passed to fill and drawString; the grid and preview colors
     * have partial alpha so what lies beneath shows through.
     */
    private static final int GRID_COLOR = 0x332E3A54;
    private static final int MAJOR_GRID_COLOR = 0x55384662;
    private static final int LINK_COLOR = 0xFF3F638F;
    private static final int HOVER_LINK_COLOR = 0xFF5F8FD6;
    private static final int SELECTED_LINK_COLOR = 0xFFE05D4F;
    private static final int PREVIEW_LINK_COLOR = 0xFFB36B33;
    private static final int BOX_COLOR = 0xFFE9EEF5;
    private static final int SELECTED_BOX_COLOR = 0xFFF9E2B0;
    private static final int BOX_BORDER = 0xFF64708B;
    private static final int PORT_INPUT = 0xFF4D8A6C;
    private static final int PORT_OUTPUT = 0xFF8A5F4D;
    private static final int BACKGROUND = 0xFFE9EEF5;
    private static final int BORDER = 0xFF78839D;
    private static final int PREVIEW_VALID = 0x66D8E6B8;
    private static final int PREVIEW_INVALID = 0x66E6B8B8;
    private static final int RESIZE_HANDLE = 0xFF435372;
    /**
     * Compared against UIEvent.button; button 0 is handled as the primary button by the down and
     * up handlers.
     */
    private static final int PAN_BUTTON_RIGHT = 1;
    private static final int PAN_BUTTON_MIDDLE = 2;
    /**
     * Local pixels a right-button pan may move and still count as a click; a right press released
     * within it clears the model's interaction.
     */
    private static final float PAN_CLICK_TOLERANCE = 3;
    /**
     * Screen-pixel hit distance for links; linkSegmentAt divides it by zoom (floored at 0.25) to
     * get world units and never goes below 3. At zoom 0.5 it becomes 10, and at zoom 2 it becomes
     * max(3, 2.5) = 3.
     */
    private static final double LINK_HIT_TOLERANCE = 5.0;

    private final GraphCanvasModel<N, L, P> model;
    private final GraphCanvasViewport viewport;
    /**
     * Constructor size, used whenever the laid-out size is 1 or less.
     */
    private final float fallbackViewportWidth;
    private final float fallbackViewportHeight;
    /**
     * Current drawing size, refreshed by syncViewportSize at the start of each draw and each mouse
     * handler; all clamping and hit math reads these.
     */
    private float viewportWidth;
    private float viewportHeight;
    /**
     * Id of the node moved by a left drag, or null; the offsets keep where inside the node the
     * press landed, in world units, so the node does not jump to the cursor.
     */
    private String draggingId;
    private float dragOffsetX;
    private float dragOffsetY;
    /**
     * Last cursor position in local coordinates; the preview link and tooltip are drawn from it,
     * and mouse-up reuses it because that handler does not read the event position.
     */
    private float mouseX;
    private float mouseY;
    /**
     * Button that started the pan, or -1 when not panning. The start fields snapshot the cursor
     * and the viewport center, so each move pans from the original state instead of summing
     * per-event deltas.
     */
    private int panningButton = -1;
    private float panStartMouseX;
    private float panStartMouseY;
    private double panStartCenterX;
    private double panStartCenterY;
    private boolean panMoved;
    /**
     * onMouseMove serves these in priority order: link segment drag, then resize, then pan, then
     * node drag or hover.
     */
    private ResizeDrag resizeDrag;
    /**
     * Segment under the cursor, set on hover and on press; linkColor highlights its link.
     */
    private LinkSegmentHit<L> hoveredLinkSegment;
    private LinkSegmentDrag<L> linkSegmentDrag;
    /**
     * Port under the cursor while no drag runs; drawPortTooltip shows its name when on-canvas
     * labels are hidden.
     */
    private P hoveredPort;

    public GraphCanvasElement(GraphCanvasModel<N, L, P> model,
                              String id,
                              float viewportWidth,
                              float viewportHeight) {
        this.model = Objects.requireNonNull(model, "Graph canvas requires a model");
        // The viewport comes from the model, so both work on one view state.
        this.viewport = model.viewport();
        this.fallbackViewportWidth = viewportWidth;
        this.fallbackViewportHeight = viewportHeight;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        // Set at once so coordinate conversion works before the first draw runs.
        this.viewport.setViewportSize(viewportWidth, viewportHeight);
        setId(id == null || id.isBlank() ? "graph_canvas" : id);
        // A fixed size that neither grows nor shrinks; syncViewportSize still follows whatever
        // size layout actually gives.
        layout(layout -> {
            layout.width(viewportWidth);
            layout.height(viewportHeight);
            layout.flexGrow(0);
            layout.flexShrink(0);
        });
        style(style -> style.overflowVisible(true));

        addEventListener("mouseDown", this::onMouseDown);
        addEventListener("mouseMove", this::onMouseMove);
        addEventListener("mouseUp", this::onMouseUp);
        addEventListener("mouseWheel", this::onMouseWheel, true);
    }

    @Override
    public void drawBackgroundAdditional(GUIContext context) {
        super.drawBackgroundAdditional(context);
        syncViewportSize();
        // Flushing before the scissor changes keeps earlier batched drawing out of this clip; the
        // flush in finally draws this canvas's geometry before the scissor is removed.
        context.graphics.flush();
        // The scissor uses the element's screen position, while every helper draws in local
        // coordinates and adds that position itself.
        context.enableScissor(getPositionX(), getPositionY(), viewportWidth, viewportHeight);
        try {
            fillClamped(context, 0, 0, viewportWidth, viewportHeight, BACKGROUND);
            drawGrid(context);

            model.links().forEach(link -> drawLink(context, link, linkColor(link)));
            if (model.activeLink() != null) drawPreviewLink(context);
            model.nodes().stream()
                    .sorted(java.util.Comparator.comparing(GraphCanvasNodeView::nodeId))
                    .forEach(node -> drawNode(context, node));
            drawPortTooltip(context);

            // Four one-pixel bars along the edges form the frame.
            fillClamped(context, 0, 0, viewportWidth, 1, BORDER);
            fillClamped(context, 0, viewportHeight - 1, viewportWidth, viewportHeight, BORDER);
            fillClamped(context, 0, 0, 1, viewportHeight, BORDER);
            fillClamped(context, viewportWidth - 1, 0, viewportWidth, viewportHeight, BORDER);
        } finally {
            context.graphics.flush();
            context.disableScissor();
        }
    }

    @Override
    public List<net.minecraft.network.chat.Component> getDebugInfo() {
        // Appends the synced viewport size and content size to the inherited debug lines.
        var info = new ArrayList<>(super.getDebugInfo());
        info.add(Component.literal(String.format(Locale.ROOT,
                "[graph canvas viewport: %.1f x %.1f, content: %.1f x %.1f]",
                viewportWidth,
                viewportHeight,
                getContentWidth(),
                getContentHeight())).withColor(0xFF80C0FF));
        return info;
    }

    /**
     * Wraps the model's nullable key so callers test presence instead of null.
     */
    public Optional<String> selectedLinkKey() {
        return Optional.ofNullable(model.selectedLinkKey());
    }

    public void deleteSelectedLink() {
        model.deleteSelectedLink();
    }

    /**
     * Resolves a left press in priority order: port, link segment, resize edge, node body, then
     * empty space, which clears the model's interaction. Because ports win, a press on a port
     * never starts a node move. A right press over a node or link runs the context hooks;
     * otherwise a right or middle press starts a pan.
     */
    private void onMouseDown(UIEvent event) {
        syncViewportSize();
        var local = local(event);
        mouseX = local.x;
        mouseY = local.y;
        if (event.button == 0) {
            var port = portAt(local.x, local.y);
            if (port.isPresent()) {
                model.clickPort(port.get());
                event.stopPropagation();
                return;
            }
            var linkSegment = linkSegmentAt(local.x, local.y);
            if (linkSegment.isPresent()) {
                hoveredLinkSegment = linkSegment.get();
                model.selectLink(hoveredLinkSegment.link().linkKey());
                // Selects the link and starts a segment drag on the hit segment index; later moves
                // recompute the route from the link's waypoints.
                linkSegmentDrag = new LinkSegmentDrag<>(hoveredLinkSegment.link(),
                        hoveredLinkSegment.segmentIndex(),
                        linkRoute(hoveredLinkSegment.link()));
                model.refresh();
                event.stopPropagation();
                return;
            }
            var resizeTarget = resizeEdgeAt(local.x, local.y);
            if (resizeTarget.isPresent()) {
                var selected = resizeTarget.get().node();
                model.selectNode(selected.nodeId());
                // The grid rectangle at press time is kept, so every move sizes from it rather
                // than from the last preview.
                resizeDrag = new ResizeDrag(selected.nodeId(), resizeTarget.get().edge(), GraphCanvasGeometry.gridRect(selected));
                // Previewing at once means a resize preview exists even if the mouse never moves.
                previewResize(selected, resizeDrag, local.x, local.y);
                event.stopPropagation();
                return;
            }
            var node = nodeAt(local.x, local.y);
            if (node.isPresent()) {
                var selected = node.get();
                var world = viewport.screenToWorld(local.x, local.y);
                var rect = GraphCanvasGeometry.worldRect(selected);
                model.selectNode(selected.nodeId());
                draggingId = selected.nodeId();
                // Example: a press at world (130, 60) on a node whose rect starts at (103, 55)
                // gives offsets (27, 5).
                dragOffsetX = (float) world.x() - rect.left();
                dragOffsetY = (float) world.y() - rect.top();
                // Preview at the node's current cell so a move preview exists from the press
                // onward.
                model.previewMoveNode(selected.nodeId(), selected.col(), selected.row());
                event.stopPropagation();
                return;
            }
            model.clearInteraction();
            event.stopPropagation();
            return;
        }
        if (event.button == PAN_BUTTON_RIGHT) {
            var node = nodeAt(local.x, local.y);
            if (node.isPresent()) {
                openNodeContextMenu(node.get(), local.x, local.y);
                event.stopPropagation();
                return;
            }
            var linkSegment = linkSegmentAt(local.x, local.y);
            if (linkSegment.isPresent()) {
                hoveredLinkSegment = linkSegment.get();
                model.selectLink(hoveredLinkSegment.link().linkKey());
                openLinkContextMenu(hoveredLinkSegment.link(), hoveredLinkSegment.segmentIndex(), local.x, local.y);
                event.stopPropagation();
                return;
            }
        }
        // A right press that missed nodes and links lands here and begins a pan; whether it was a
        // click is decided on release through panMoved.
        if (event.button == PAN_BUTTON_RIGHT || event.button == PAN_BUTTON_MIDDLE) {
            beginPan(event.button, local.x, local.y);
            event.stopPropagation();
        }
    }

    private void onMouseMove(UIEvent event) {
        syncViewportSize();
        var local = local(event);
        mouseX = local.x;
        mouseY = local.y;
        if (linkSegmentDrag != null) {
            var world = viewport.screenToWorld(local.x, local.y);
            var from = portPosition(linkSegmentDrag.link().from()).orElse(null);
            var to = portPosition(linkSegmentDrag.link().to()).orElse(null);
            // Moves the grabbed segment to follow the cursor, using the current port positions as
            // endpoints. Only the interior points go back as waypoints, because linkRoute rebuilds
            // the endpoints from the ports.
            var route = GraphCanvasLinkRoutes.moveSegment(
                    from,
                    to,
                    linkSegmentDrag.link().waypoints(),
                    linkSegmentDrag.segmentIndex(),
                    world.x(),
                    world.y()
            );
            model.setLinkWaypoints(linkSegmentDrag.link(), GraphCanvasLinkRoutes.interior(route));
            event.stopPropagation();
            return;
        }
        if (resizeDrag != null) {
            var node = model.node(resizeDrag.nodeId()).orElse(null);
            if (node != null) {
                previewResize(node, resizeDrag, local.x, local.y);
            }
            event.stopPropagation();
            return;
        }
        if (panningButton != -1) {
            float deltaX = local.x - panStartMouseX;
            float deltaY = local.y - panStartMouseY;
            // panMoved latches once either axis passes the tolerance and stays set even if the
            // cursor comes back.
            if (Math.abs(deltaX) > PAN_CLICK_TOLERANCE || Math.abs(deltaY) > PAN_CLICK_TOLERANCE) panMoved = true;
            // Uses the total delta from the beginPan snapshot, so rounding does not build up
            // across events.
            viewport.setCenterFromPanStart(panStartCenterX, panStartCenterY, deltaX, deltaY);
            model.refresh();
            event.stopPropagation();
            return;
        }
        // With no drag active only hover state updates, and the event is not stopped.
        if (draggingId == null) {
            updateHoveredPort(local.x, local.y);
            updateHoveredLink(local.x, local.y);
            return;
        }
        var node = model.node(draggingId).orElse(null);
        // The dragged node is gone from the model, so the drag ends silently.
        if (node == null) {
            draggingId = null;
            return;
        }

        // Snap the dragged node's top-left corner to the nearest grid cell.
        var world = viewport.screenToWorld(local.x, local.y);
        float targetLeft = (float) world.x() - dragOffsetX;
        float targetTop = (float) world.y() - dragOffsetY;
        // Example: target left 103 gives (103 - 7) / 48 = 2, so column 2; target left 127 gives
        // 2.5, which Math.round turns into 3.
        int col = Math.round((targetLeft - 7.0F) / 48.0F);
        int row = Math.round((targetTop - 7.0F) / 48.0F);
        model.previewMoveNode(node.nodeId(), col, row);
        event.stopPropagation();
    }

    /**
     * A left release ends whatever left drag is active. A segment drag only clears its state,
     * because waypoints were written on each move, while a node move or resize is committed
     * through the model. Any other button ends a pan only if it is the button that began it.
     */
    private void onMouseUp(UIEvent event) {
        syncViewportSize();
        if (event.button == 0) {
            if (linkSegmentDrag != null) {
                linkSegmentDrag = null;
                // Re-checks hover at the last cursor so the highlight matches where the drag
                // ended.
                updateHoveredLink(mouseX, mouseY);
                event.stopPropagation();
                return;
            }
            if (draggingId != null) {
                model.finishMoveNode();
            }
            if (resizeDrag != null) {
                model.finishResizeNode();
            }
            draggingId = null;
            resizeDrag = null;
            event.stopPropagation();
            return;
        }
        if (event.button == panningButton) {
            // Only a right press that stayed within the tolerance clears the interaction; a middle
            // press never does.
            if (event.button == PAN_BUTTON_RIGHT && !panMoved) model.clearInteraction();
            panningButton = -1;
            panMoved = false;
            event.stopPropagation();
        }
    }

    private void onMouseWheel(UIEvent event) {
        syncViewportSize();
        var local = local(event);
        mouseX = local.x;
        mouseY = local.y;
        // A positive wheel delta zooms in by 10%, and anything else, zero included, zooms out by
        // 10%, anchored at the cursor.
        viewport.zoomAt(local.x, local.y, event.deltaY > 0 ? 1.1 : 0.9);
        model.refresh();
        event.stopPropagation();
    }

    private Vector2f local(UIEvent event) {
        // Converts the event position into coordinates relative to this element.
        return worldToLocalLayoutOffset(new Vector2f(event.x, event.y));
    }

    /**
     * Runs before every draw and mouse handler so hit tests use the real laid-out size. The
     * content bounds passed to the viewport include the move and resize previews, not only
     * committed nodes.
     */
    private void syncViewportSize() {
        float width = getSizeWidth();
        float height = getSizeHeight();
        viewportWidth = width > 1 ? width : fallbackViewportWidth;
        viewportHeight = height > 1 ? height : fallbackViewportHeight;
        viewport.setViewportSize(viewportWidth, viewportHeight);
        var bounds = GraphCanvasBoardBounds.from(model.nodes(), model.movePreview(), model.resizePreview());
        viewport.setContentBounds(bounds.minX(), bounds.minY(), bounds.maxX(), bounds.maxY());
    }

    /**
     * Only the dragged edge moves; the other edges stay at the start rectangle. Left and top snap
     * with floor, right and bottom with ceil, and each is clamped to keep the node's minimum
     * columns or rows. Example: start col 2, right 5, minimum 2 columns, dragging LEFT to world x
     * 200 gives floor(200 / 48) = 4, clamped to min(3, 4) = 3, so width 2.
     */
    private void previewResize(N node, ResizeDrag drag, float localX, float localY) {
        var world = viewport.screenToWorld(localX, localY);
        var start = drag.startRect();
        int minColumns = GraphCanvasGeometry.autoMinCols(node);
        int minRows = GraphCanvasGeometry.autoMinRows(node);
        int col = start.col();
        int row = start.row();
        int right = start.right();
        int bottom = start.bottom();
        switch (drag.edge()) {
            case LEFT -> col = Math.min(right - minColumns, (int) Math.floor(world.x() / 48.0));
            case RIGHT -> right = Math.max(col + minColumns, (int) Math.ceil(world.x() / 48.0));
            case TOP -> row = Math.min(bottom - minRows, (int) Math.floor(world.y() / 48.0));
            case BOTTOM -> bottom = Math.max(row + minRows, (int) Math.ceil(world.y() / 48.0));
            default -> {
            }
        }
        model.previewResizeNode(node.nodeId(), new GraphCanvasGridRect(col, row, right - col, bottom - row));
    }

    private boolean isPreview(N node) {
        // True when either preview currently targets this node, whether or not it is valid.
        return (model.movePreview() != null && model.movePreview().nodeId().equals(node.nodeId()))
                || (model.resizePreview() != null && model.resizePreview().nodeId().equals(node.nodeId()));
    }

    private boolean isPreviewInvalid(N node) {
        // True only when a preview targeting this node reports itself invalid; drawNode checks
        // this before isPreview.
        return (model.movePreview() != null && model.movePreview().nodeId().equals(node.nodeId()) && !model.movePreview().valid())
                || (model.resizePreview() != null && model.resizePreview().nodeId().equals(node.nodeId()) && !model.resizePreview().valid());
    }

    private void beginPan(int button, float x, float y) {
        panningButton = button;
        panStartMouseX = x;
        panStartMouseY = y;
        panStartCenterX = viewport.centerX();
        panStartCenterY = viewport.centerY();
        panMoved = false;
    }

    /**
     * Right-click on a node passes its id and local cursor position to the model; subclasses may
     * override.
     */
    protected void openNodeContextMenu(N node, float localX, float localY) {
        model.openNodeConfig(node.nodeId(), localX, localY);
    }

    /**
     * Empty by default. The caller has already selected the link, so an override only needs to add
     * its own actions.
     */
    protected void openLinkContextMenu(L link, int segmentIndex, float localX, float localY) {
    }

    /**
     * Draws a line every 48 world units across the visible world range, padded by one cell at each
     * end so edge lines survive rounding. Every fourth line uses the major color; Java's % gives
     * -4 % 4 == 0, so negative multiples of four are major too.
     */
    private void drawGrid(GUIContext context) {
        var topLeft = viewport.screenToWorld(0, 0);
        var bottomRight = viewport.screenToWorld(viewportWidth, viewportHeight);
        int firstCol = (int) Math.floor(topLeft.x() / 48.0) - 1;
        int lastCol = (int) Math.ceil(bottomRight.x() / 48.0) + 1;
        int firstRow = (int) Math.floor(topLeft.y() / 48.0) - 1;
        int lastRow = (int) Math.ceil(bottomRight.y() / 48.0) + 1;
        for (int col = firstCol; col <= lastCol; col++) {
            int x = sx(col * 48);
            int color = col % 4 == 0 ? MAJOR_GRID_COLOR : GRID_COLOR;
            fillClamped(context, x, 0, x + 1, viewportHeight, color);
        }
        for (int row = firstRow; row <= lastRow; row++) {
            int y = sy(row * 48);
            int color = row % 4 == 0 ? MAJOR_GRID_COLOR : GRID_COLOR;
            fillClamped(context, 0, y, viewportWidth, y + 1, color);
        }
    }

    /**
     * Uses the display rectangle, which swaps in preview geometry for a node being moved or
     * resized, so the box follows the drag. Nodes fully off screen are skipped. Fill priority is
     * invalid preview, then valid preview, then selection, then default.
     */
    private void drawNode(GUIContext context, N node) {
        var gridRect = GraphCanvasBoardBounds.displayRect(node, model.movePreview(), model.resizePreview());
        var rect = GraphCanvasGeometry.worldRect(gridRect);
        var topLeft = viewport.worldToScreen(rect.left(), rect.top());
        var bottomRight = viewport.worldToScreen(rect.right(), rect.bottom());
        int sx = Math.round((float) topLeft.x());
        int sy = Math.round((float) topLeft.y());
        int right = Math.round((float) bottomRight.x());
        int bottom = Math.round((float) bottomRight.y());
        if (!intersects(sx, sy, right, bottom)) return;

        int fill = Objects.equals(model.selectedNodeId(), node.nodeId()) ? SELECTED_BOX_COLOR : BOX_COLOR;
        if (isPreviewInvalid(node)) fill = PREVIEW_INVALID;
        else if (isPreview(node)) fill = PREVIEW_VALID;
        fillClamped(context, sx, sy, right, bottom, BOX_BORDER);
        // The border fill and the one-pixel inset body fill together leave a one-pixel frame.
        fillClamped(context, sx + 1, sy + 1, right - 1, bottom - 1, fill);
        drawText(context, node.nodeTitle().getString(), sx + 4, sy + 4, Math.max(8, right - sx - 8), 0xFF27324A);
        if (!node.nodeSubtitle().isBlank()) {
            drawText(context, node.nodeSubtitle(), sx + 4, sy + 15, Math.max(8, right - sx - 8), 0xFF4F5D78);
        }
        // Ports are placed against the world rect of the displayed geometry, so they move with
        // previews.
        node.portRefs().forEach(port -> drawPort(context, node, port, rect));
        if (Objects.equals(model.selectedNodeId(), node.nodeId())) {
            drawResizeHandles(context, sx, sy, right, bottom);
        }
    }

    private void drawResizeHandles(GUIContext context, int left, int top, int right, int bottom) {
        // Thickness scales with zoom and is at least 2 pixels; at zoom 1 it is 3. The side bars
        // are inset by that amount so they don't overlap the top and bottom bars at the corners.
        int handle = Math.max(2, Math.round(3.0F * (float) viewport.zoom()));
        fillClamped(context, left, top + handle, left + handle, bottom - handle, RESIZE_HANDLE);
        fillClamped(context, right - handle, top + handle, right, bottom - handle, RESIZE_HANDLE);
        fillClamped(context, left + handle, top, right - handle, top + handle, RESIZE_HANDLE);
        fillClamped(context, left + handle, bottom - handle, right - handle, bottom, RESIZE_HANDLE);
    }

    /**
     * A port is a square of side 2r centred on its world position, with r = 5 at zoom 1 and never
     * below 2. Its color comes from the port view matched by name, else an input or output
     * default. Labels are drawn only when portLabelVisible allows: output labels are right-aligned
     * before the square and input labels follow it.
     */
    private void drawPort(GUIContext context, N node, P ref, GraphCanvasWorldRect nodeRect) {
        var pos = GraphCanvasGeometry.portPosition(node, ref, nodeRect).orElse(null);
        if (pos == null) return;
        int r = Math.max(2, Math.round(5.0F * (float) viewport.zoom()));
        int x = sx(pos.x()) - r;
        int y = sy(pos.y()) - r;
        var ports = ref.output() ? node.outputPorts() : node.inputPorts();
        int portColor = portView(node, ref).map(GraphCanvasPortView::typeColor)
                .orElse(ref.output() ? PORT_OUTPUT : PORT_INPUT);
        fillClamped(context, x, y, x + r * 2, y + r * 2, portColor);
        if (!portLabelVisible(nodeRect, ports.size())) return;
        int labelColor = 0xFF4F5D78;
        int labelY = y - 3;
        if (ref.output()) {
            int labelRight = sx(nodeRect.right()) - r - 2;
            int labelWidth = Math.max(8, labelRight - sx(nodeRect.left()) - 4);
            drawTextRight(context, ref.portName(), sx(nodeRect.left()) + 4, labelY, labelWidth, labelColor);
        } else {
            drawText(context, ref.portName(), sx(nodeRect.left()) + r + 5, labelY, Math.max(8, sx(nodeRect.right()) - sx(nodeRect.left()) - 10), labelColor);
        }
    }

    private boolean portLabelVisible(GraphCanvasWorldRect nodeRect, int portCount) {
        float screenWidth = Math.abs(sx(nodeRect.right()) - sx(nodeRect.left()));
        float screenHeight = Math.abs(sy(nodeRect.bottom()) - sy(nodeRect.top()));
        // Splits the screen height into portCount + 1 lanes; for example, a 96-pixel-tall node
        // with 3 ports has 24-pixel lanes. A count of zero is treated as one.
        float laneHeight = screenHeight / (Math.max(1, portCount) + 1.0F);
        // Labels need a node at least 72 pixels wide, lanes at least 13 pixels tall and zoom at
        // least 0.55.
        return screenWidth >= 72 && laneHeight >= 13 && viewport.zoom() >= 0.55;
    }

    private void drawLink(GUIContext context, L link, int color) {
        var route = linkRoute(link);
        // Fewer than two points means no segment to draw.
        if (route.size() < 2) return;
        for (int i = 0; i < route.size() - 1; i++) {
            var from = route.get(i);
            var to = route.get(i + 1);
            fillLine(context, sx((float) from.x()), sy((float) from.y()), sx((float) to.x()), sy((float) to.y()), color);
        }
    }

    private void drawPreviewLink(GUIContext context) {
        // Draws an elbow wire from the pending link's fixed port to the cursor, colored by that
        // port's type if its view is found.
        var fixed = model.activeLink();
        var from = portPosition(fixed).orElse(null);
        if (from == null) return;
        int color = portView(fixed).map(GraphCanvasPortView::typeColor).orElse(PREVIEW_LINK_COLOR);
        drawWire(context, sx(from.x()), sy(from.y()), Math.round(mouseX), Math.round(mouseY), color);
    }

    private void drawPortTooltip(GUIContext context) {
        if (hoveredPort == null) return;
        var node = model.node(hoveredPort.nodeId()).orElse(null);
        if (node == null) return;
        var gridRect = GraphCanvasBoardBounds.displayRect(node, model.movePreview(), model.resizePreview());
        var rect = GraphCanvasGeometry.worldRect(gridRect);
        var ports = hoveredPort.output() ? node.outputPorts() : node.inputPorts();
        // Only shown when on-canvas labels are hidden, so a name is never drawn twice.
        if (portLabelVisible(rect, ports.size())) return;
        String text = hoveredPort.portName();
        var minecraft = context.mc == null ? Minecraft.getInstance() : context.mc;
        var font = minecraft.font;
        int width = font.width(text) + 8;
        int height = 14;
        // Placed 9 pixels right and below the cursor, then clamped to stay 2 pixels inside the
        // viewport; if the box is wider than the viewport, x ends at 2.
        int x = Math.round(Math.min(Math.max(2, mouseX + 9), Math.max(2, viewportWidth - width - 2)));
        int y = Math.round(Math.min(Math.max(2, mouseY + 9), Math.max(2, viewportHeight - height - 2)));
        fillClamped(context, x, y, x + width, y + height, 0xE6222633);
        context.graphics.drawString(font, text, Math.round(getPositionX()) + x + 4, Math.round(getPositionY()) + y + 3, 0xFFFFFFFF, false);
    }

    private void drawWire(GUIContext context, int x1, int y1, int x2, int y2, int color) {
        // Horizontal to the midpoint, vertical, then horizontal again; integer division rounds the
        // midpoint toward zero.
        int midX = (x1 + x2) / 2;
        fillLine(context, x1, y1, midX, y1, color);
        fillLine(context, midX, y1, midX, y2, color);
        fillLine(context, midX, y2, x2, y2, color);
    }

    /**
     * Draws a 3-pixel-thick bar. Equal x gives a vertical bar from the smaller to the larger y;
     * otherwise a horizontal bar is drawn at y1 and y2 is ignored. The +1 and +2 extents make both
     * ends inclusive.
     */
    private void fillLine(GUIContext context, int x1, int y1, int x2, int y2, int color) {
        if (x1 == x2) {
            int top = Math.min(y1, y2);
            int bottom = Math.max(y1, y2);
            fillClamped(context, x1 - 1, top, x1 + 2, bottom + 1, color);
            return;
        }
        int left = Math.min(x1, x2);
        int right = Math.max(x1, x2);
        fillClamped(context, left, y1 - 1, right + 1, y1 + 2, color);
    }

    private Optional<N> nodeAt(float localX, float localY) {
        var world = viewport.screenToWorld(localX, localY);
        return model.nodes().stream()
                .filter(node -> GraphCanvasGeometry.contains(node, (float) world.x(), (float) world.y()))
                .reduce((first, second) -> second);
    }

    private Optional<NodeResizeHit<N>> resizeEdgeAt(float localX, float localY) {
        var world = viewport.screenToWorld(localX, localY);
        return model.nodes().stream()
                .map(node -> GraphCanvasGeometry.resizeEdgeAt(node, (float) world.x(), (float) world.y(), viewport.zoom())
                        .map(edge -> new NodeResizeHit<>(node, edge))
                        .orElse(null))
                .filter(Objects::nonNull)
                .reduce((first, second) -> second);
    }

    private Optional<P> portAt(float localX, float localY) {
        var world = viewport.screenToWorld(localX, localY);
        // Takes the first port, in model order, whose display position lies within 7 world units
        // on both axes, which makes the hit area a square.
        return model.nodes().stream()
                .flatMap(node -> node.portRefs().stream())
                .filter(ref -> portPosition(ref)
                        .map(pos -> Math.abs(world.x() - pos.x()) <= 7.0
                                && Math.abs(world.y() - pos.y()) <= 7.0)
                        .orElse(false))
                .findFirst();
    }

    /**
     * Returns the nearest segment over all links within the zoom-scaled tolerance; strict < keeps
     * the earlier segment on a tie.
     */
    private Optional<LinkSegmentHit<L>> linkSegmentAt(float localX, float localY) {
        var world = viewport.screenToWorld(localX, localY);
        double tolerance = Math.max(3, LINK_HIT_TOLERANCE / Math.max(0.25, viewport.zoom()));
        LinkSegmentHit<L> best = null;
        for (var link : model.links()) {
            var route = linkRoute(link);
            for (int i = 0; i < route.size() - 1; i++) {
                double distance = distanceToSegment(route.get(i), route.get(i + 1), world.x(), world.y());
                if (distance <= tolerance && (best == null || distance < best.distance())) {
                    best = new LinkSegmentHit<>(link, i, distance);
                }
            }
        }
        return Optional.ofNullable(best);
    }

    private void updateHoveredLink(float localX, float localY) {
        var previous = hoveredLinkSegment;
        hoveredLinkSegment = linkSegmentAt(localX, localY).orElse(null);
        if (!sameHit(previous, hoveredLinkSegment)) {
            // Requests a refresh only when the hovered segment actually changes.
            model.refresh();
        }
    }

    private void updateHoveredPort(float localX, float localY) {
        var previous = hoveredPort;
        hoveredPort = portAt(localX, localY).orElse(null);
        if (!Objects.equals(previous, hoveredPort)) {
            // Requests a refresh only when the hovered port changes.
            model.refresh();
        }
    }

    private List<GraphLayout.Position> linkRoute(L link) {
        // An endpoint whose node is missing is passed to route as null.
        var from = portPosition(link.from()).orElse(null);
        var to = portPosition(link.to()).orElse(null);
        return GraphCanvasLinkRoutes.route(from, to, link.waypoints());
    }

    /**
     * Priority: dragged link, then hovered link, then selected link, then the source port's type
     * color, then the default.
     */
    private int linkColor(L link) {
        if (linkSegmentDrag != null && sameLink(link, linkSegmentDrag.link())) return HOVER_LINK_COLOR;
        if (hoveredLinkSegment != null && sameLink(link, hoveredLinkSegment.link())) return HOVER_LINK_COLOR;
        if (Objects.equals(model.selectedLinkKey(), link.linkKey())) return SELECTED_LINK_COLOR;
        return portView(link.from()).map(GraphCanvasPortView::typeColor).orElse(LINK_COLOR);
    }

    private boolean sameHit(LinkSegmentHit<L> a, LinkSegmentHit<L> b) {
        // Two nulls match; exactly one null never does.
        if (a == null || b == null) return a == b;
        return a.segmentIndex() == b.segmentIndex() && sameLink(a.link(), b.link());
    }

    private boolean sameLink(L first, L second) {
        // Compares by key, and a null link never matches.
        return first != null && second != null && Objects.equals(first.linkKey(), second.linkKey());
    }

    /**
     * Clamps the point into the segment's bounding box and measures to that point, which is exact
     * for axis-aligned segments. Example: segment (0, 0) to (10, 0) and point (4, 3) give closest
     * (4, 0) and distance 3.
     */
    private double distanceToSegment(GraphLayout.Position a, GraphLayout.Position b, double x, double y) {
        double closestX = clamp(x, Math.min(a.x(), b.x()), Math.max(a.x(), b.x()));
        double closestY = clamp(y, Math.min(a.y(), b.y()), Math.max(a.y(), b.y()));
        return Math.hypot(x - closestX, y - closestY);
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private Optional<GraphCanvasPortPosition> portPosition(P ref) {
        var node = model.node(ref.nodeId()).orElse(null);
        if (node == null) return Optional.empty();
        // Uses the display rect, so ports of a node being dragged or resized are placed and hit
        // where they are drawn.
        var gridRect = GraphCanvasBoardBounds.displayRect(node, model.movePreview(), model.resizePreview());
        return GraphCanvasGeometry.portPosition(node, ref, GraphCanvasGeometry.worldRect(gridRect));
    }

    private Optional<GraphCanvasPortView> portView(P ref) {
        return model.node(ref.nodeId()).flatMap(node -> portView(node, ref));
    }

    private Optional<GraphCanvasPortView> portView(N node, P ref) {
        if (node == null || ref == null) return Optional.empty();
        // Searches the input or output list chosen by the reference and matches by port name.
        var ports = ref.output() ? node.outputPorts() : node.inputPorts();
        return ports.stream()
                .filter(port -> Objects.equals(port.portName(), ref.portName()))
                .map(GraphCanvasPortView.class::cast)
                .findFirst();
    }

    private int sx(float worldX) {
        // Converts only x, passing 0 for the other axis, and rounds to whole pixels.
        return Math.round((float) viewport.worldToScreen(worldX, 0).x());
    }

    private int sy(float worldY) {
        return Math.round((float) viewport.worldToScreen(0, worldY).y());
    }

    private boolean intersects(float left, float top, float right, float bottom) {
        // Edges touching the viewport count as overlapping.
        return right >= 0 && bottom >= 0 && left <= viewportWidth && top <= viewportHeight;
    }

    /**
     * Normalises reversed corners, clips to the viewport in local space, floors the start and
     * ceils the end, skips empty areas, then shifts by the element's rounded screen position.
     * Example: left -5 and right 3.2 become 0 to 4.
     */
    private void fillClamped(GUIContext context, double left, double top, double right, double bottom, int color) {
        int l = (int) Math.floor(Math.max(0, Math.min(left, right)));
        int t = (int) Math.floor(Math.max(0, Math.min(top, bottom)));
        int r = (int) Math.ceil(Math.min(viewportWidth, Math.max(left, right)));
        int b = (int) Math.ceil(Math.min(viewportHeight, Math.max(top, bottom)));
        if (r <= l || b <= t) return;
        int offsetX = Math.round(getPositionX());
        int offsetY = Math.round(getPositionY());
        context.graphics.fill(offsetX + l, offsetY + t, offsetX + r, offsetY + b, color);
    }

    private void drawText(GUIContext context, String text, int x, int y, int maxWidth, int color) {
        // Skips text that starts past the viewport or ends before it, and cuts the string to fit
        // the width, with at least 8 pixels allowed.
        if (x > viewportWidth || y > viewportHeight || x + maxWidth < 0) return;
        var minecraft = context.mc == null ? Minecraft.getInstance() : context.mc;
        var font = minecraft.font;
        String trimmed = font.plainSubstrByWidth(text == null ? "" : text, Math.max(8, maxWidth));
        context.graphics.drawString(font, trimmed, Math.round(getPositionX()) + x, Math.round(getPositionY()) + y, color, false);
    }

    private void drawTextRight(GUIContext context, String text, int x, int y, int maxWidth, int color) {
        if (x > viewportWidth || y > viewportHeight || x + maxWidth < 0) return;
        var minecraft = context.mc == null ? Minecraft.getInstance() : context.mc;
        var font = minecraft.font;
        String trimmed = font.plainSubstrByWidth(text == null ? "" : text, Math.max(8, maxWidth));
        // Offsets x by the unused width so the trimmed text ends at x + maxWidth.
        int textWidth = font.width(trimmed);
        context.graphics.drawString(font,
                trimmed,
                Math.round(getPositionX()) + x + Math.max(0, maxWidth - textWidth),
                Math.round(getPositionY()) + y,
                color,
                false);
    }

    /**
     * startRect is the grid rectangle at press time that every resize preview is computed from.
     */
    private record ResizeDrag(String nodeId, GraphCanvasResizeEdge edge, GraphCanvasGridRect startRect) {
    }

    private record NodeResizeHit<N>(N node, GraphCanvasResizeEdge edge) {
    }

    /**
     * distance is in world units, compared against the zoom-scaled tolerance.
     */
    private record LinkSegmentHit<L>(L link, int segmentIndex, double distance) {
    }

    private record LinkSegmentDrag<L>(L link, int segmentIndex, List<GraphLayout.Position> route) {
    }
}
