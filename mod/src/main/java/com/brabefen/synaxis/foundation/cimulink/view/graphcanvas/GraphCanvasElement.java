/*
 * Renders an interactive node graph that can be panned and zoomed, and turns mouse input into
 * edits on a shared model. On each paint, drawBackgroundAdditional first fits the viewport to the
 * element and clips drawing to it. It then paints the background, the grid, the links, any link
 * being placed, the nodes sorted by id, the marquee and a port tooltip. On a press, the mouse
 * handlers pick one gesture: a port click, a link-segment drag, an edge resize, a node move, a
 * marquee, a pan or a context menu. That gesture lives in fields until release and sends previews
 * and commits to the model. World coordinates from the model pass through the viewport into
 * element-local pixels, and every fill is clamped to the viewport rectangle.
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
 * Generic over the node, link and port-reference view types, so one canvas serves any model that
 * exposes them; subclasses customise the three protected context-menu hooks.
 */
public class GraphCanvasElement<N extends GraphCanvasNodeView<P>, L extends GraphCanvasLinkView<P>, P extends GraphCanvasPortRefView> extends UIElement {
    private static final int GRID_COLOR = 0x332e3a54;
    private static final int MAJOR_GRID_COLOR = 0x55384662;
    private static final int LINK_COLOR = 0xff3f638f;
    private static final int HOVER_LINK_COLOR = 0xff5f8fd6;
    private static final int SELECTED_LINK_COLOR = 0xffe05d4f;
    private static final int PREVIEW_LINK_COLOR = 0xffb36b33;
    private static final int BOX_COLOR = 0xffe9eef5;
    private static final int SELECTED_BOX_COLOR = 0xfff9e2b0;
    private static final int BOX_BORDER = 0xff64708b;
    private static final int PORT_INPUT = 0xff4d8a6c;
    private static final int PORT_OUTPUT = 0xff8a5f4d;
    private static final int BACKGROUND = 0xffe9eef5;
    private static final int BORDER = 0xff78839d;
    private static final int PREVIEW_VALID = 0x66d8e6b8;
    private static final int PREVIEW_INVALID = 0x66e6b8b8;
    private static final int RESIZE_HANDLE = 0xff435372;
    private static final int MARQUEE_FILL = 0x335f8fd6;
    private static final int MARQUEE_BORDER = 0xaa5f8fd6;
    /**
     * Mouse button codes that can start a pan. Button 1 first tries the node and link context
     * menus, so it only pans when pressed over empty canvas.
     */
    private static final int PAN_BUTTON_RIGHT = 1;
    private static final int PAN_BUTTON_MIDDLE = 2;
    private static final float TITLE_TEXT_SCALE = 0.65f;
    private static final float SUMMARY_TEXT_SCALE = 0.82f;
    private static final float PORT_TEXT_SCALE = 0.65f;
    /**
     * Per-axis movement in local pixels below which a right-button press still counts as a click,
     * so its release opens the canvas menu instead of ending a pan.
     */
    private static final float PAN_CLICK_TOLERANCE = 3f;
    /**
     * Also used as the lower bound of the link hit tolerance in world units, so hits never shrink
     * below 3 however far the view is zoomed in.
     */
    private static final float MARQUEE_CLICK_TOLERANCE = 3f;
    /**
     * Divided by the zoom in linkSegmentAt: at zoom 2 this gives 2.5, raised to 3; at zoom 0.5 it
     * gives 10 world units.
     */
    private static final double LINK_HIT_TOLERANCE = 5d;

    private final GraphCanvasModel<N, L, P> model;
    private final GraphCanvasViewport viewport;
    /**
     * Used whenever the layout reports a width or height of 1 or less, for example before the
     * first layout pass.
     */
    private final float fallbackViewportWidth;
    private final float fallbackViewportHeight;

    /**
     * Current viewport size in local pixels, refreshed by syncViewportSize at the start of every
     * paint and every mouse event.
     */
    private float viewportWidth;
    private float viewportHeight;

    /**
     * Id of the node being moved; it stays non-null from a press on a node body until the left
     * button is released.
     */
    private String draggingId;
    /**
     * World distance from the pointer to the node's top-left corner at press time, so the node
     * keeps its grip point instead of jumping to the pointer.
     */
    private float dragOffsetX;
    private float dragOffsetY;
    /**
     * Last pointer position in local pixels. The preview wire and tooltip use it, and it restores
     * hover after a segment drag ends.
     */
    private float mouseX;
    private float mouseY;

    /**
     * -1 means no pan is active; otherwise it holds the button that started the pan, and only that
     * button's release ends it.
     */
    private int panningButton = -1;
    private float panStartMouseX;
    private float panStartMouseY;
    /**
     * Viewport centre captured when the pan began. Each move derives the centre again from this
     * point plus the total pointer delta, so rounding never accumulates.
     */
    private double panStartCenterX;
    private double panStartCenterY;
    private boolean panMoved;

    /**
     * A left press sets at most one of resizeDrag, linkSegmentDrag or marqueeDrag, or else sets
     * draggingId, because every branch of onMouseDown returns after starting its gesture.
     */
    private ResizeDrag resizeDrag;
    private MarqueeDrag marqueeDrag;
    /**
     * Set while hovering and also on a press; it drives the hover colour in linkColor.
     */
    private LinkSegmentHit<L> hoveredLinkSegment;
    private LinkSegmentDrag<L> linkSegmentDrag;
    /**
     * Port under the pointer while no gesture runs; drawPortTooltip names it when its node is too
     * small for port labels.
     */
    private P hoveredPort;

    /**
     * A null model fails at once. A null or blank id falls back to "graph_canvas". The layout
     * fixes the size with no flex grow or shrink.
     */
    public GraphCanvasElement(GraphCanvasModel<N, L, P> model, String id, float viewportWidth, float viewportHeight) {
        this.model = Objects.requireNonNull(model, "Graph canvas requires a model");
        this.viewport = model.viewport();
        this.fallbackViewportWidth = viewportWidth;
        this.fallbackViewportHeight = viewportHeight;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        // The viewport gets a size at once, so hit tests made before the first paint already have
        // dimensions to work with.
        viewport.setViewportSize(viewportWidth, viewportHeight);
        setId(id == null || id.isBlank() ? "graph_canvas" : id);
        layout(layout -> {
            layout.width(viewportWidth);
            layout.height(viewportHeight);
            layout.flexGrow(0f);
            layout.flexShrink(0f);
        });
        style(style -> style.overflowVisible(true));
        addEventListener("mouseDown", this::onMouseDown);
        addEventListener("mouseMove", this::onMouseMove);
        addEventListener("mouseUp", this::onMouseUp);
        addEventListener("mouseWheel", this::onMouseWheel, true);
    }

    @Override
    public void drawBackgroundAdditional(GUIContext ctx) {
        // Paint order matters: links come before nodes so node boxes cover the wire ends, the
        // marquee and tooltip sit above the nodes, and the border is drawn last. The flush before
        // enabling the scissor keeps earlier batched draws from being clipped, and the finally
        // block disables the scissor even if a draw throws.
        super.drawBackgroundAdditional(ctx);
        syncViewportSize();
        ctx.graphics.flush();
        ctx.enableScissor(getPositionX(), getPositionY(), viewportWidth, viewportHeight);
        try {
            fillClamped(ctx, 0, 0, viewportWidth, viewportHeight, BACKGROUND);
            drawGrid(ctx);
            model.links().forEach(link -> drawLink(ctx, link, linkColor(link)));
            if (model.activeLink() != null) {
                drawPreviewLink(ctx);
            }
            // Sorting by node id gives a paint order that does not depend on the order of the
            // model's collection.
            model.nodes().stream().sorted(Comparator.comparing(GraphCanvasNodeView::nodeId)).forEach(node -> drawNode(ctx, node));
            drawMarquee(ctx);
            drawPortTooltip(ctx);
            fillClamped(ctx, 0, 0, viewportWidth, 1, BORDER);
            fillClamped(ctx, 0, viewportHeight - 1, viewportWidth, viewportHeight, BORDER);
            fillClamped(ctx, 0, 0, 1, viewportHeight, BORDER);
            fillClamped(ctx, viewportWidth - 1, 0, viewportWidth, viewportHeight, BORDER);
        } finally {
            ctx.graphics.flush();
            ctx.disableScissor();
        }
    }

    @Override
    public List<Component> getDebugInfo() {
        // Adds one line with the viewport size and the content size to the base debug info.
        var info = new ArrayList<>(super.getDebugInfo());
        info.add(Component.literal(String.format(Locale.ROOT,
            "[graph canvas viewport: %.1f x %.1f, content: %.1f x %.1f]",
            viewportWidth, viewportHeight,
            getContentWidth(), getContentHeight()))
            .withColor(0xff80c0ff));
        return info;
    }

    public Optional<String> selectedLinkKey() {
        // Empty while no link is selected.
        return Optional.ofNullable(model.selectedLinkKey());
    }

    public void deleteSelectedLink() {
        model.deleteSelectedLink();
    }

    private void onMouseDown(UIEvent event) {
        syncViewportSize();
        var local = local(event);
        mouseX = local.x;
        mouseY = local.y;
        // The left button tries targets in a fixed priority: port, link segment, resize edge of
        // the single selected node, node body, then empty canvas. Ports come first, so a press on
        // a port that overlaps a node edge connects instead of resizing.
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
                // The drag keeps the link and the index of the grabbed segment, and each later
                // move recomputes the route from them.
                linkSegmentDrag = new LinkSegmentDrag<>(
                    hoveredLinkSegment.link(),
                    hoveredLinkSegment.segmentIndex(),
                    linkRoute(hoveredLinkSegment.link())
                );
                model.refresh();
                event.stopPropagation();
                return;
            }
            var resizeTarget = resizeEdgeAt(local.x, local.y);
            if (resizeTarget.isPresent()) {
                var selected = resizeTarget.get().node();
                model.selectNode(selected.nodeId());
                // startRect is the node's grid rect at press time, so every move measures from the
                // original rect rather than from the last preview.
                resizeDrag = new ResizeDrag(selected.nodeId(), resizeTarget.get().edge(), GraphCanvasGeometry.gridRect(selected));
                previewResize(selected, resizeDrag, local.x, local.y);
                event.stopPropagation();
                return;
            }
            var node = nodeAt(local.x, local.y);
            if (node.isPresent()) {
                var selected = node.get();
                var world = viewport.screenToWorld(local.x, local.y);
                var rect = GraphCanvasGeometry.worldRect(selected);
                // Pressing a node that is already selected keeps the current selection instead of
                // narrowing it to this node.
                if (!model.selectedNodeIds().contains(selected.nodeId())) {
                    model.selectNode(selected.nodeId());
                }
                draggingId = selected.nodeId();
                dragOffsetX = (float) world.x() - rect.left();
                dragOffsetY = (float) world.y() - rect.top();
                // The first preview is the node's current cell, so a press with no movement
                // previews no change in position.
                model.previewMoveNode(selected.nodeId(), selected.col(), selected.row());
                event.stopPropagation();
                return;
            }
            // On empty canvas, a press cancels a link that is being placed; otherwise it starts a
            // marquee.
            if (model.activeLink() != null) {
                model.clearInteraction();
            } else {
                beginMarquee(local.x, local.y);
            }
            event.stopPropagation();
            return;
        }
        // When button 1 misses every node and link, control falls through to the pan branch below.
        if (event.button == 1) {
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
        // Active gestures are checked in a fixed order: segment drag, resize, pan, marquee, then
        // node move. Hover only updates when none of them is active.
        if (linkSegmentDrag != null) {
            var world = viewport.screenToWorld(local.x, local.y);
            var from = portPosition(linkSegmentDrag.link().from()).orElse(null);
            var to = portPosition(linkSegmentDrag.link().to()).orElse(null);
            var route = GraphCanvasLinkRoutes.moveSegment(
                from,
                to,
                linkSegmentDrag.link().waypoints(),
                linkSegmentDrag.segmentIndex(),
                world.x(),
                world.y()
            );
            // The route returned with the segment moved to the pointer is stored back on the link
            // through its interior points.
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
        // The delta is always measured from the pan start, not from the previous event.
        if (panningButton != -1) {
            float dx = local.x - panStartMouseX;
            float dy = local.y - panStartMouseY;
            // Once the movement passes the tolerance, panMoved stays true even if the pointer
            // comes back, so the release no longer opens the canvas menu.
            if (Math.abs(dx) > PAN_CLICK_TOLERANCE || Math.abs(dy) > PAN_CLICK_TOLERANCE) {
                panMoved = true;
            }
            viewport.setCenterFromPanStart(panStartCenterX, panStartCenterY, dx, dy);
            model.refresh();
            event.stopPropagation();
            return;
        }
        if (marqueeDrag != null) {
            marqueeDrag.currentX = local.x;
            marqueeDrag.currentY = local.y;
            model.refresh();
            event.stopPropagation();
            return;
        }
        if (draggingId == null) {
            updateHoveredPort(local.x, local.y);
            updateHoveredLink(local.x, local.y);
            return;
        }
        // If the dragged node disappears from the model mid-drag, the drag is dropped without a
        // commit.
        var node = model.node(draggingId).orElse(null);
        if (node == null) {
            draggingId = null;
            return;
        }
        var world = viewport.screenToWorld(local.x, local.y);
        // Snap the dragged node to the 48px grid, accounting for the 7px node inset
        int col = Math.round(((float) world.x() - dragOffsetX - 7.0F) / 48.0F);
        // Example: a world x of 200 with an offset of 10 gives (200 - 10 - 7) / 48 ≈ 3.81, so
        // column 4. Rounding moves the node to the nearer cell once the pointer passes the halfway
        // point.
        int row = Math.round(((float) world.y() - dragOffsetY - 7.0F) / 48.0F);
        model.previewMoveNode(node.nodeId(), col, row);
        event.stopPropagation();
    }

    private void onMouseUp(UIEvent event) {
        syncViewportSize();
        // On a left release, a marquee is finished first, then a segment drag; otherwise any
        // pending move and resize are committed and both fields are cleared together.
        if (event.button == 0) {
            if (marqueeDrag != null) {
                finishMarquee();
                event.stopPropagation();
                return;
            }
            if (linkSegmentDrag != null) {
                linkSegmentDrag = null;
                // Hover was not tracked during the drag, so it is recomputed at the last pointer
                // position.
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
            // A right click that did not move opens the canvas menu at the press position, given
            // in both local and world coordinates; the middle button never opens it.
            if (event.button == PAN_BUTTON_RIGHT && !panMoved) {
                var world = viewport.screenToWorld(panStartMouseX, panStartMouseY);
                openCanvasContextMenu(panStartMouseX, panStartMouseY, world.x(), world.y());
            }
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
        // Only the sign of deltaY counts. Positive zooms in by a factor of 1.1 about the pointer;
        // zero or negative zooms out by 0.9.
        viewport.zoomAt(local.x, local.y, event.deltaY > 0 ? 1.1 : 0.9);
        model.refresh();
        event.stopPropagation();
    }

    private Vector2f local(UIEvent event) {
        // Converts the event's position into coordinates local to this element's layout.
        return worldToLocalLayoutOffset(new Vector2f(event.x, event.y));
    }

    /**
     * This runs before every paint and event, so layout size changes and node edits are in place
     * before any coordinate maths. The content bounds include the move and resize previews, so a
     * node being dragged counts toward the board extent.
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
     * Only the dragged edge moves; the other three come from startRect. Left and top use floor
     * while right and bottom use ceil, so any cell the pointer enters is included, and the minimum
     * size from autoMinCols or autoMinRows always holds. Example: with RIGHT, start col 2, a
     * minimum of 3 columns and a pointer at world x 100, ceil(100 / 48) = 3 and max(5, 3) = 5, so
     * the width stays 3.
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
        }
        model.previewResizeNode(node.nodeId(), new GraphCanvasGridRect(col, row, right - col, bottom - row));
    }

    /**
     * True when the node is part of the pending move preview or is the node being resized.
     */
    private boolean isPreview(N node) {
        return (model.movePreview() != null && model.movePreview().includes(node.nodeId()))
            || (model.resizePreview() != null && model.resizePreview().nodeId().equals(node.nodeId()));
    }

    /**
     * True when the node is in a pending preview that the model has marked invalid.
     */
    private boolean isPreviewInvalid(N node) {
        return (model.movePreview() != null && model.movePreview().includes(node.nodeId()) && !model.movePreview().valid())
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

    private void beginMarquee(float x, float y) {
        marqueeDrag = new MarqueeDrag(x, y);
    }

    /**
     * The field is cleared before anything else, so a second release finds no marquee. A release
     * within the click tolerance clears the interaction; otherwise the ids of all nodes the box
     * touches go to selectNodes.
     */
    private void finishMarquee() {
        var drag = marqueeDrag;
        marqueeDrag = null;
        if (drag == null) {
            return;
        }
        if (!drag.moved()) {
            model.clearInteraction();
            return;
        }
        model.selectNodes(nodesIntersecting(drag));
    }

    /**
     * Overridable hook; by default it asks the model to open the node's config at the click point.
     */
    protected void openNodeContextMenu(N node, float localX, float localY) {
        model.openNodeConfig(node.nodeId(), localX, localY);
    }

    /**
     * Overridable hook; by default it does nothing beyond the link selection made in onMouseDown.
     */
    protected void openLinkContextMenu(L link, int segmentIndex, float localX, float localY) {
    }

    /**
     * Overridable hook; by default it only clears the current interaction.
     */
    protected void openCanvasContextMenu(float localX, float localY, double worldX, double worldY) {
        model.clearInteraction();
    }

    private void drawGrid(GUIContext ctx) {
        // The visible world range is turned into grid indices with one extra line on each side, so
        // lines near the edges are not lost to rounding.
        var topLeft = viewport.screenToWorld(0, 0);
        var bottomRight = viewport.screenToWorld(viewportWidth, viewportHeight);
        int firstCol = (int) Math.floor(topLeft.x() / 48.0) - 1;
        int lastCol = (int) Math.ceil(bottomRight.x() / 48.0) + 1;
        int firstRow = (int) Math.floor(topLeft.y() / 48.0) - 1;
        int lastRow = (int) Math.ceil(bottomRight.y() / 48.0) + 1;
        for (int col = firstCol; col <= lastCol; col++) {
            int x = sx(col * 48);
            // Every fourth line is major. Java's % keeps the sign, so -4 counts as major and -1
            // does not, which keeps the spacing even across zero.
            int color = col % 4 == 0 ? MAJOR_GRID_COLOR : GRID_COLOR;
            fillClamped(ctx, x, 0, x + 1, viewportHeight, color);
        }
        for (int row = firstRow; row <= lastRow; row++) {
            int y = sy(row * 48);
            int color = row % 4 == 0 ? MAJOR_GRID_COLOR : GRID_COLOR;
            fillClamped(ctx, 0, y, viewportWidth, y + 1, color);
        }
    }

    /**
     * Uses the display rect, which follows any move or resize preview, so the box tracks the drag.
     * Nodes entirely off screen are skipped.
     */
    private void drawNode(GUIContext ctx, N node) {
        var gridRect = GraphCanvasBoardBounds.displayRect(node, model.movePreview(), model.resizePreview());
        var rect = GraphCanvasGeometry.worldRect(gridRect);
        var topLeft = viewport.worldToScreen(rect.left(), rect.top());
        var bottomRight = viewport.worldToScreen(rect.right(), rect.bottom());
        int sx = Math.round((float) topLeft.x());
        int sy = Math.round((float) topLeft.y());
        int right = Math.round((float) bottomRight.x());
        int bottom = Math.round((float) bottomRight.y());
        if (!intersects(sx, sy, right, bottom)) {
            return;
        }
        boolean selected = isNodeSelected(node);
        int fill = selected ? SELECTED_BOX_COLOR : BOX_COLOR;
        // Fill priority is: invalid preview, then valid preview, then selected, then normal.
        if (isPreviewInvalid(node)) {
            fill = PREVIEW_INVALID;
        } else if (isPreview(node)) {
            fill = PREVIEW_VALID;
        }
        // The full rect is filled with the border colour, then a fill inset by 1 pixel leaves a
        // 1-pixel outline.
        fillClamped(ctx, sx, sy, right, bottom, BOX_BORDER);
        fillClamped(ctx, sx + 1, sy + 1, right - 1, bottom - 1, fill);
        drawNodeText(ctx, node, gridRect, sx, sy, right, bottom);
        node.portRefs().forEach(port -> drawPort(ctx, node, port, gridRect, rect));
        if (selected) {
            drawSelectionOutline(ctx, sx, sy, right, bottom);
        }
        // Handles appear only when exactly one node is selected, the same condition resizeEdgeAt
        // uses for hit testing.
        if (selected && model.selectedNodeIds().size() == 1) {
            drawResizeHandles(ctx, sx, sy, right, bottom);
        }
    }

    /**
     * The title is drawn at the top left. The summary falls back to the subtitle when the summary
     * is blank and is centred in the space under the title.
     */
    private void drawNodeText(GUIContext ctx, N node, GraphCanvasGridRect gridRect, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        var budget = textBudget(gridRect, width, height);
        if (!budget.showTitle() && !budget.showSummary()) {
            return;
        }
        int innerLeft = left + 4;
        int innerWidth = Math.max(4, width - 8);
        var mc = ctx.mc == null ? Minecraft.getInstance() : ctx.mc;
        var font = mc.font;
        int titleHeight = Math.max(1, Math.round(font.lineHeight * budget.titleScale()));
        if (budget.showTitle()) {
            drawTextScaled(ctx, node.nodeTitle().getString(), innerLeft, top + 3, innerWidth, 0xff27324a, budget.titleScale());
        }
        String summary = node.nodeBodySummary();
        if (summary == null || summary.isBlank()) {
            summary = node.nodeSubtitle();
        }
        if (budget.showSummary() && summary != null && !summary.isBlank()) {
            int lineHeight = Math.max(1, Math.round(font.lineHeight * budget.summaryScale()));
            // The font measures unscaled pixels, so the wrap width is divided by the scale: 80
            // pixels at scale 0.8 allows 100 font units.
            var lines = wrapText(font, summary, Math.max(4, (int) Math.floor(innerWidth / Math.max(0.1f, budget.summaryScale()))), budget.summaryLines());
            if (lines.isEmpty()) {
                return;
            }
            int availableTop = top + (budget.showTitle() ? titleHeight + 6 : 4);
            int availableBottom = bottom - 4;
            int totalHeight = lines.size() * lineHeight + Math.max(0, lines.size() - 1);
            // Example: with availableTop 20, availableBottom 60 and two lines of height 7,
            // totalHeight is 15 and the block starts at 20 + 12 = 32.
            int summaryY = availableTop + Math.max(0, (availableBottom - availableTop - totalHeight) / 2);
            // If the text is taller than the space, the start is held at availableTop instead of
            // moving above it.
            summaryY = Math.min(summaryY, Math.max(availableTop, availableBottom - totalHeight));
            for (int i = 0; i < lines.size(); i++) {
                drawTextCenteredScaled(ctx, lines.get(i), innerLeft, summaryY + i * (lineHeight + 1), innerWidth, 0xff33415f, budget.summaryScale());
            }
        }
    }

    /**
     * Decides what text fits from the grid size, the on-screen size and the zoom; a null grid rect
     * counts as 1x1. Example: a 3x2 node shown at 150x90 with zoom 0.7 counts as medium, large and
     * huge. It gets a title, a 3-line summary and port labels, with scales 0.76 and 0.92.
     */
    private NodeTextBudget textBudget(GraphCanvasGridRect gridRect, int width, int height) {
        int columns = gridRect == null ? 1 : gridRect.columns();
        int rows = gridRect == null ? 1 : gridRect.rows();
        boolean medium = columns >= 2 || rows >= 2;
        boolean large = columns >= 3 || rows >= 2;
        boolean huge = columns >= 4 || rows >= 3 || (columns >= 3 && rows >= 2);
        double zoom = viewport.zoom();
        boolean title = width >= 20 && height >= 14 && zoom >= 0.35;
        boolean summary = width >= 28 && height >= 24 && zoom >= 0.42;
        int summaryLines = 1;
        if (large && width >= 78 && height >= 48 && zoom >= 0.55) {
            summaryLines = 2;
        }
        if (huge && width >= 140 && height >= 82 && zoom >= 0.65) {
            summaryLines = 3;
        }
        boolean ports = medium && width >= 96 && height >= 40 && zoom >= 0.70;
        float titleScale = large ? 0.76f : medium ? 0.70f : TITLE_TEXT_SCALE;
        float summaryScale = huge ? 0.92f : large ? 0.86f : medium ? 0.82f : SUMMARY_TEXT_SCALE;
        return new NodeTextBudget(title, summary, summaryLines, ports, titleScale, summaryScale);
    }

    private boolean isNodeSelected(N node) {
        return model.selectedNodeIds().contains(node.nodeId());
    }

    private void drawResizeHandles(GUIContext ctx, int left, int top, int right, int bottom) {
        // Handle thickness follows the zoom with a floor of 2: zoom 0.5 gives 2 and zoom 2 gives
        // 6. The four strips leave the corners empty.
        int handle = Math.max(2, Math.round(3 * (float) viewport.zoom()));
        fillClamped(ctx, left, top + handle, left + handle, bottom - handle, RESIZE_HANDLE);
        fillClamped(ctx, right - handle, top + handle, right, bottom - handle, RESIZE_HANDLE);
        fillClamped(ctx, left + handle, top, right - handle, top + handle, RESIZE_HANDLE);
        fillClamped(ctx, left + handle, bottom - handle, right - handle, bottom, RESIZE_HANDLE);
    }

    private void drawSelectionOutline(GUIContext ctx, int left, int top, int right, int bottom) {
        // Same rule as the handles with a base of 2: zoom 1 gives 2 and zoom 3 gives 6.
        int thickness = Math.max(2, Math.round(2 * (float) viewport.zoom()));
        fillClamped(ctx, left, top, right, top + thickness, RESIZE_HANDLE);
        fillClamped(ctx, left, bottom - thickness, right, bottom, RESIZE_HANDLE);
        fillClamped(ctx, left, top + thickness, left + thickness, bottom - thickness, RESIZE_HANDLE);
        fillClamped(ctx, right - thickness, top + thickness, right, bottom - thickness, RESIZE_HANDLE);
    }

    /**
     * Draws a square of side 2r centred on the port. Its colour is the type colour of the port
     * view with the same name, or the default input or output colour.
     */
    private void drawPort(GUIContext ctx, N node, P ref, GraphCanvasGridRect gridRect, GraphCanvasWorldRect nodeRect) {
        var pos = GraphCanvasGeometry.portPosition(node, ref, nodeRect).orElse(null);
        if (pos == null) {
            return;
        }
        int r = Math.max(2, Math.round(5 * (float) viewport.zoom()));
        int x = sx(pos.x()) - r;
        int y = sy(pos.y()) - r;
        var ports = ref.output() ? node.outputPorts() : node.inputPorts();
        int portColor = portView(node, ref)
            .map(GraphCanvasPortView::typeColor)
            .orElse(ref.output() ? PORT_OUTPUT : PORT_INPUT);
        fillClamped(ctx, x, y, x + r * 2, y + r * 2, portColor);
        if (!portLabelVisible(gridRect, nodeRect, ports.size())) {
            return;
        }
        int labelColor = 0xff4f5d78;
        // Labels start 3 pixels above the top of the port square.
        int labelY = y - 3;
        // Output labels are right-aligned and end just before the port on the right edge; input
        // labels start just after the port on the left edge.
        if (ref.output()) {
            int labelRight = sx(nodeRect.right()) - r - 2;
            int labelWidth = Math.max(8, labelRight - sx(nodeRect.left()) - 4);
            drawTextRightScaled(ctx, ref.portName(), sx(nodeRect.left()) + 4, labelY, labelWidth, labelColor, PORT_TEXT_SCALE);
        } else {
            drawTextScaled(ctx, ref.portName(), sx(nodeRect.left()) + r + 5, labelY, Math.max(8, sx(nodeRect.right()) - sx(nodeRect.left()) - 10), labelColor, PORT_TEXT_SCALE);
        }
    }

    /**
     * Labels also need a lane of at least 12 pixels per port, where the lane is the height divided
     * by the port count plus one. Example: 60 pixels with 4 ports gives 12 and shows labels; with
     * 5 ports it gives 10 and hides them.
     */
    private boolean portLabelVisible(GraphCanvasGridRect gridRect, GraphCanvasWorldRect nodeRect, int portCount) {
        int screenWidth = Math.round(Math.abs(sx(nodeRect.right()) - sx(nodeRect.left())));
        int screenHeight = Math.round(Math.abs(sy(nodeRect.bottom()) - sy(nodeRect.top())));
        var budget = textBudget(gridRect, screenWidth, screenHeight);
        if (!budget.showPortLabels()) {
            return false;
        }
        float laneHeight = screenHeight / (Math.max(1, portCount) + 1f);
        return laneHeight >= 12f;
    }

    /**
     * The route runs through the link's ports and waypoints; fewer than two points draws nothing.
     */
    private void drawLink(GUIContext ctx, L link, int color) {
        var route = linkRoute(link);
        if (route.size() < 2) {
            return;
        }
        for (int i = 0; i < route.size() - 1; i++) {
            var from = route.get(i);
            var to = route.get(i + 1);
            // fillLine draws any segment whose x ends differ as a horizontal stroke at the first
            // point's y.
            fillLine(ctx, sx((float) from.x()), sy((float) from.y()), sx((float) to.x()), sy((float) to.y()), color);
        }
    }

    /**
     * Appears only once the drag passes the click tolerance. Min and max normalise the box so it
     * can be dragged in any direction.
     */
    private void drawMarquee(GUIContext ctx) {
        if (marqueeDrag == null || !marqueeDrag.moved()) {
            return;
        }
        int left = Math.round(Math.min(marqueeDrag.startX, marqueeDrag.currentX));
        int top = Math.round(Math.min(marqueeDrag.startY, marqueeDrag.currentY));
        int right = Math.round(Math.max(marqueeDrag.startX, marqueeDrag.currentX));
        int bottom = Math.round(Math.max(marqueeDrag.startY, marqueeDrag.currentY));
        fillClamped(ctx, left, top, right, bottom, MARQUEE_FILL);
        fillClamped(ctx, left, top, right, top + 1, MARQUEE_BORDER);
        fillClamped(ctx, left, bottom - 1, right, bottom, MARQUEE_BORDER);
        fillClamped(ctx, left, top, left + 1, bottom, MARQUEE_BORDER);
        fillClamped(ctx, right - 1, top, right, bottom, MARQUEE_BORDER);
    }

    /**
     * Draws from the fixed port of the link being placed to the current pointer, coloured by that
     * port's type when a port view is found.
     */
    private void drawPreviewLink(GUIContext ctx) {
        var fixed = model.activeLink();
        var from = portPosition(fixed).orElse(null);
        if (from == null) {
            return;
        }
        int color = portView(fixed).map(GraphCanvasPortView::typeColor).orElse(PREVIEW_LINK_COLOR);
        drawWire(ctx, sx(from.x()), sy(from.y()), Math.round(mouseX), Math.round(mouseY), color);
    }

    /**
     * Shown only when the hovered port's node has its labels hidden, so a name is never drawn
     * twice. The box sits 9 pixels below and to the right of the pointer and is clamped 2 pixels
     * inside the viewport: with viewport width 200, box width 60 and mouse x 180, x is min(189,
     * 138) = 138.
     */
    private void drawPortTooltip(GUIContext ctx) {
        if (hoveredPort == null) {
            return;
        }
        var node = model.node(hoveredPort.nodeId()).orElse(null);
        if (node == null) {
            return;
        }
        var gridRect = GraphCanvasBoardBounds.displayRect(node, model.movePreview(), model.resizePreview());
        var rect = GraphCanvasGeometry.worldRect(gridRect);
        var ports = hoveredPort.output() ? node.outputPorts() : node.inputPorts();
        if (portLabelVisible(gridRect, rect, ports.size())) {
            return;
        }
        String text = hoveredPort.portName();
        var mc = ctx.mc == null ? Minecraft.getInstance() : ctx.mc;
        var font = mc.font;
        int width = font.width(text) + 8;
        int height = 14;
        int x = Math.round(Math.min(Math.max(2, mouseX + 9), Math.max(2, viewportWidth - width - 2)));
        int y = Math.round(Math.min(Math.max(2, mouseY + 9), Math.max(2, viewportHeight - height - 2)));
        fillClamped(ctx, x, y, x + width, y + height, 0xe6222633);
        // Drawn directly at the absolute position, because drawString does not go through
        // fillClamped's offset.
        ctx.graphics.drawString(font, text, Math.round(getPositionX()) + x + 4, Math.round(getPositionY()) + y + 3, 0xffffffff, false);
    }

    /**
     * Draws an elbow: horizontal to the midpoint x, vertical to the target row, then horizontal to
     * the target. Example: (0,10) to (40,30) turns at x = 20.
     */
    private void drawWire(GUIContext ctx, int x1, int y1, int x2, int y2, int color) {
        int midX = (x1 + x2) / 2;
        fillLine(ctx, x1, y1, midX, y1, color);
        fillLine(ctx, midX, y1, midX, y2, color);
        fillLine(ctx, midX, y2, x2, y2, color);
    }

    /**
     * Strokes are 3 pixels thick, centred on the line, and include the end pixel. A vertical line
     * is chosen only when both x ends are equal.
     */
    private void fillLine(GUIContext ctx, int x1, int y1, int x2, int y2, int color) {
        if (x1 == x2) {
            int top = Math.min(y1, y2);
            int bottom = Math.max(y1, y2);
            fillClamped(ctx, x1 - 1, top, x1 + 2, bottom + 1, color);
            return;
        }
        int left = Math.min(x1, x2);
        int right = Math.max(x1, x2);
        fillClamped(ctx, left, y1 - 1, right + 1, y1 + 2, color);
    }

    /**
     * Returns the last node in model order that contains the point, which is not necessarily the
     * one painted on top, since painting is sorted by id.
     */
    private Optional<N> nodeAt(float localX, float localY) {
        var world = viewport.screenToWorld(localX, localY);
        return model.nodes().stream()
            .filter(node -> GraphCanvasGeometry.contains(node, (float) world.x(), (float) world.y()))
            .reduce((first, second) -> second);
    }

    /**
     * Uses each node's stored rect rather than its preview rect. Edges that only touch count,
     * because intersects compares inclusively.
     */
    private List<String> nodesIntersecting(MarqueeDrag drag) {
        var selection = marqueeWorldRect(drag);
        return model.nodes().stream()
            .filter(node -> intersects(GraphCanvasGeometry.worldRect(node), selection))
            .map(GraphCanvasNodeView::nodeId)
            .toList();
    }

    private GraphCanvasWorldRect marqueeWorldRect(MarqueeDrag drag) {
        var a = viewport.screenToWorld(drag.startX, drag.startY);
        var b = viewport.screenToWorld(drag.currentX, drag.currentY);
        float left = (float) Math.min(a.x(), b.x());
        float top = (float) Math.min(a.y(), b.y());
        float right = (float) Math.max(a.x(), b.x());
        float bottom = (float) Math.max(a.y(), b.y());
        return new GraphCanvasWorldRect(left, top, right, bottom);
    }

    /**
     * Resizing is offered only when exactly one node is selected. The zoom is passed on so the
     * edge test can take the on-screen scale into account.
     */
    private Optional<NodeResizeHit<N>> resizeEdgeAt(float localX, float localY) {
        if (model.selectedNodeIds().size() != 1) {
            return Optional.empty();
        }
        var world = viewport.screenToWorld(localX, localY);
        return model.nodes().stream()
            .filter(node -> model.selectedNodeIds().contains(node.nodeId()))
            .map(node -> GraphCanvasGeometry.resizeEdgeAt(node, (float) world.x(), (float) world.y(), viewport.zoom())
                .map(edge -> new NodeResizeHit<>(node, edge))
                .orElse(null))
            .filter(Objects::nonNull)
            .reduce((first, second) -> second);
    }

    /**
     * A hit is a square of 7 world units on each side of the port centre. The first port in model
     * order wins, and the square is not scaled by the zoom.
     */
    private Optional<P> portAt(float localX, float localY) {
        var world = viewport.screenToWorld(localX, localY);
        return model.nodes().stream()
            .flatMap(node -> node.portRefs().stream())
            .filter(ref -> portPosition(ref)
                .map(pos -> Math.abs(world.x() - pos.x()) <= 7.0 && Math.abs(world.y() - pos.y()) <= 7.0)
                .orElse(false))
            .findFirst();
    }

    /**
     * Finds the closest segment over all links within the tolerance. The strict less-than keeps
     * the first segment found when distances tie.
     */
    private Optional<LinkSegmentHit<L>> linkSegmentAt(float localX, float localY) {
        var world = viewport.screenToWorld(localX, localY);
        double tolerance = Math.max(MARQUEE_CLICK_TOLERANCE, LINK_HIT_TOLERANCE / Math.max(0.25, viewport.zoom()));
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

    /**
     * model.refresh is called only when the hovered segment changes, not on every move.
     */
    private void updateHoveredLink(float localX, float localY) {
        var previous = hoveredLinkSegment;
        hoveredLinkSegment = linkSegmentAt(localX, localY).orElse(null);
        if (!sameHit(previous, hoveredLinkSegment)) {
            model.refresh();
        }
    }

    /**
     * Same rule as updateHoveredLink: refresh only when the hovered port changes.
     */
    private void updateHoveredPort(float localX, float localY) {
        var previous = hoveredPort;
        hoveredPort = portAt(localX, localY).orElse(null);
        if (!Objects.equals(previous, hoveredPort)) {
            model.refresh();
        }
    }

    /**
     * Port positions come from display rects, so routes follow nodes while a move or resize
     * preview is active.
     */
    private List<GraphLayout.Position> linkRoute(L link) {
        var from = portPosition(link.from()).orElse(null);
        var to = portPosition(link.to()).orElse(null);
        return GraphCanvasLinkRoutes.route(from, to, link.waypoints());
    }

    /**
     * Colour priority: the dragged or hovered link, then the selected link, then the type colour
     * of the source port, then the default link colour.
     */
    private int linkColor(L link) {
        if (linkSegmentDrag != null && sameLink(link, linkSegmentDrag.link())) {
            return HOVER_LINK_COLOR;
        }
        if (hoveredLinkSegment != null && sameLink(link, hoveredLinkSegment.link())) {
            return HOVER_LINK_COLOR;
        }
        if (Objects.equals(model.selectedLinkKey(), link.linkKey())) {
            return SELECTED_LINK_COLOR;
        }
        return portView(link.from())
            .map(GraphCanvasPortView::typeColor)
            .orElse(LINK_COLOR);
    }

    /**
     * Two nulls are equal. Hits match on link key and segment index; distance is ignored.
     */
    private boolean sameHit(LinkSegmentHit<L> a, LinkSegmentHit<L> b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.segmentIndex() == b.segmentIndex() && sameLink(a.link(), b.link());
    }

    private boolean sameLink(L first, L second) {
        return first != null && second != null && Objects.equals(first.linkKey(), second.linkKey());
    }

    /**
     * Clamps the point into the segment's bounding box. This is exact for horizontal or vertical
     * segments: from (5,4) to the segment (0,0)-(10,0) the closest point is (5,0), so the distance
     * is 4.
     */
    private double distanceToSegment(GraphLayout.Position a, GraphLayout.Position b, double x, double y) {
        double closestX = clamp(x, Math.min(a.x(), b.x()), Math.max(a.x(), b.x()));
        double closestY = clamp(y, Math.min(a.y(), b.y()), Math.max(a.y(), b.y()));
        return Math.hypot(x - closestX, y - closestY);
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Empty when the port's node is not in the model. Otherwise the position is taken from the
     * node's display rect.
     */
    private Optional<GraphCanvasPortPosition> portPosition(P ref) {
        var node = model.node(ref.nodeId()).orElse(null);
        if (node == null) {
            return Optional.empty();
        }
        var rect = GraphCanvasBoardBounds.displayRect(node, model.movePreview(), model.resizePreview());
        return GraphCanvasGeometry.portPosition(node, ref, GraphCanvasGeometry.worldRect(rect));
    }

    private Optional<GraphCanvasPortView> portView(P ref) {
        return model.node(ref.nodeId()).flatMap(node -> portView(node, ref));
    }

    /**
     * Looks only at the port list for the side given by ref.output() and returns the first port
     * whose name matches.
     */
    private Optional<GraphCanvasPortView> portView(N node, P ref) {
        if (node == null || ref == null) {
            return Optional.empty();
        }
        var ports = ref.output() ? node.outputPorts() : node.inputPorts();
        return ports.stream()
            .filter(port -> Objects.equals(port.portName(), ref.portName()))
            .map(port -> (GraphCanvasPortView) port)
            .findFirst();
    }

    /**
     * Converts one axis only; the other axis gets 0, which does not affect the returned x.
     */
    private int sx(float worldX) {
        return Math.round((float) viewport.worldToScreen(worldX, 0).x());
    }

    private int sy(float worldY) {
        return Math.round((float) viewport.worldToScreen(0, worldY).y());
    }

    /**
     * Inclusive test against the viewport; it only culls rects that lie entirely outside it.
     */
    private boolean intersects(float left, float top, float right, float bottom) {
        return right >= 0
            && bottom >= 0
            && left <= viewportWidth
            && top <= viewportHeight;
    }

    private boolean intersects(GraphCanvasWorldRect a, GraphCanvasWorldRect b) {
        return a.left() <= b.right()
            && a.right() >= b.left()
            && a.top() <= b.bottom()
            && a.bottom() >= b.top();
    }

    /**
     * Takes corners in any order, clamps them to the viewport, rounds outward and skips empty
     * results. Example: left -5, right 10 becomes 0 to 10. The element's absolute position is
     * added, because graphics fills use screen coordinates.
     */
    private void fillClamped(GUIContext ctx, double left, double top, double right, double bottom, int color) {
        int l = (int) Math.floor(Math.max(0, Math.min(left, right)));
        int t = (int) Math.floor(Math.max(0, Math.min(top, bottom)));
        int r = (int) Math.ceil(Math.min(viewportWidth, Math.max(left, right)));
        int b = (int) Math.ceil(Math.min(viewportHeight, Math.max(top, bottom)));
        if (r <= l || b <= t) {
            return;
        }
        int offsetX = Math.round(getPositionX());
        int offsetY = Math.round(getPositionY());
        ctx.graphics.fill(offsetX + l, offsetY + t, offsetX + r, offsetY + b, color);
    }

    /**
     * Skips text that starts right of or below the viewport or ends before x 0; the scissor clips
     * the rest. Translating first and scaling after scales the glyphs about (x, y).
     */
    private void drawTextScaled(GUIContext ctx, String text, int x, int y, int maxWidth, int color, float scale) {
        if (x > viewportWidth || y > viewportHeight || x + maxWidth < 0) {
            return;
        }
        var mc = ctx.mc == null ? Minecraft.getInstance() : ctx.mc;
        var font = mc.font;
        String fitted = fitText(font, text, Math.max(4, (int) Math.floor(maxWidth / Math.max(0.1f, scale))));
        if (fitted.isBlank()) {
            return;
        }
        ctx.graphics.pose().pushPose();
        ctx.graphics.pose().translate(Math.round(getPositionX()) + x, Math.round(getPositionY()) + y, 0);
        ctx.graphics.pose().scale(scale, scale, 1f);
        ctx.graphics.drawString(font, fitted, 0, 0, color, false);
        ctx.graphics.pose().popPose();
    }

    /**
     * Shifts the text by half the leftover width, rounded down and never negative.
     */
    private void drawTextCenteredScaled(GUIContext ctx, String text, int x, int y, int maxWidth, int color, float scale) {
        if (x > viewportWidth || y > viewportHeight || x + maxWidth < 0) {
            return;
        }
        var mc = ctx.mc == null ? Minecraft.getInstance() : ctx.mc;
        var font = mc.font;
        String fitted = fitText(font, text, Math.max(4, (int) Math.floor(maxWidth / Math.max(0.1f, scale))));
        int textWidth = Math.round(font.width(fitted) * scale);
        drawTextScaled(ctx, fitted, x + Math.max(0, (maxWidth - textWidth) / 2), y, maxWidth, color, scale);
    }

    /**
     * Shifts the text by the full leftover width so it ends at x + maxWidth.
     */
    private void drawTextRightScaled(GUIContext ctx, String text, int x, int y, int maxWidth, int color, float scale) {
        if (x > viewportWidth || y > viewportHeight || x + maxWidth < 0) {
            return;
        }
        var mc = ctx.mc == null ? Minecraft.getInstance() : ctx.mc;
        var font = mc.font;
        String fitted = fitText(font, text, Math.max(4, (int) Math.floor(maxWidth / Math.max(0.1f, scale))));
        int textWidth = Math.round(font.width(fitted) * scale);
        drawTextScaled(ctx, fitted, x + Math.max(0, maxWidth - textWidth), y, maxWidth, color, scale);
    }

    /**
     * Line breaks become spaces. When the width is narrower than the ellipsis itself, the text is
     * cut hard with no ellipsis.
     */
    private String fitText(Font font, String text, int maxWidth) {
        String safeText = text == null ? "" : text.replace('\n', ' ').replace('\r', ' ').trim();
        if (safeText.isBlank() || maxWidth <= 0) {
            return "";
        }
        if (font.width(safeText) <= maxWidth) {
            return safeText;
        }
        String ellipsis = "...";
        int ellipsisWidth = font.width(ellipsis);
        if (maxWidth <= ellipsisWidth) {
            return font.plainSubstrByWidth(safeText, maxWidth);
        }
        return font.plainSubstrByWidth(safeText, maxWidth - ellipsisWidth) + ellipsis;
    }

    /**
     * Greedy word wrap. The last allowed line takes all remaining words, shortened with an
     * ellipsis, and a word too wide for a line of its own is cut and used up. Example: with two
     * lines, "alpha beta gamma delta" where "alpha beta" fits gives "alpha beta" and then "gamma
     * delta" fitted.
     */
    private List<String> wrapText(Font font, String text, int maxWidth, int maxLines) {
        String safeText = text == null ? "" : text.replace('\n', ' ').replace('\r', ' ').trim();
        if (safeText.isBlank() || maxWidth <= 0 || maxLines <= 0) {
            return List.of();
        }
        if (maxLines == 1) {
            return List.of(fitText(font, safeText, maxWidth));
        }
        String[] words = safeText.split("\\s+");
        var lines = new ArrayList<String>();
        int index = 0;
        while (index < words.length && lines.size() < maxLines) {
            if (lines.size() == maxLines - 1) {
                lines.add(fitText(font, joinWords(words, index), maxWidth));
                break;
            }
            String line = "";
            while (index < words.length) {
                String candidate = line.isEmpty() ? words[index] : line + " " + words[index];
                if (font.width(candidate) <= maxWidth) {
                    line = candidate;
                    index++;
                    continue;
                }
                break;
            }
            if (line.isEmpty()) {
                lines.add(fitText(font, words[index], maxWidth));
                index++;
            } else {
                lines.add(line);
            }
        }
        // Blank lines are dropped, so the result can be shorter than maxLines.
        return lines.stream().filter(line -> !line.isBlank()).toList();
    }

    /**
     * Joins the words from start onward with single spaces; a negative start is treated as 0.
     */
    private String joinWords(String[] words, int start) {
        var builder = new StringBuilder();
        for (int i = Math.max(0, start); i < words.length; i++) {
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(words[i]);
        }
        return builder.toString();
    }

    /**
     * Holds the dragged edge and the node's grid rect at press time, which stays fixed for the
     * whole resize.
     */
    private record ResizeDrag(
        String nodeId,
        GraphCanvasResizeEdge edge,
        GraphCanvasGridRect startRect
    ) {
    }

    /**
     * Per-node text decisions made by textBudget for a given screen size and zoom.
     */
    private record NodeTextBudget(
        boolean showTitle,
        boolean showSummary,
        int summaryLines,
        boolean showPortLabels,
        float titleScale,
        float summaryScale
    ) {
    }

    /**
     * The start and current corners are in local pixels; only the current corner changes, on each
     * mouse move.
     */
    private static final class MarqueeDrag {
        private final float startX;
        private final float startY;
        private float currentX;
        private float currentY;

        private MarqueeDrag(float startX, float startY) {
            this.startX = startX;
            this.startY = startY;
            this.currentX = startX;
            this.currentY = startY;
        }

        /**
         * Counts as a drag once either axis moves beyond the tolerance from the start.
         */
        private boolean moved() {
            return Math.abs(currentX - startX) > MARQUEE_CLICK_TOLERANCE || Math.abs(currentY - startY) > MARQUEE_CLICK_TOLERANCE;
        }
    }

    private record NodeResizeHit<N>(
        N node,
        GraphCanvasResizeEdge edge
    ) {
    }

    /**
     * The distance is in world units, measured from the pointer to the segment.
     */
    private record LinkSegmentHit<L>(
        L link,
        int segmentIndex,
        double distance
    ) {
    }

    private record LinkSegmentDrag<L>(
        L link,
        int segmentIndex,
        List<GraphLayout.Position> route
    ) {
    }
}
