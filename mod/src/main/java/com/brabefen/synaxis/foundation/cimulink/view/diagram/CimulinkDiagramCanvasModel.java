/*
 * Turns a view snapshot of endpoints and links into grid-placed canvas nodes and routed links, and
 * turns canvas gestures into local layout changes or calls on an Actions callback. Loading a
 * snapshot runs rebuild, which sorts endpoints, places each from its stored layout or by
 * auto-placement, then resolves links against the placed nodes and drops selection state that no
 * longer matches. Node layouts and link waypoints live in maps that outlast each snapshot, so
 * manual moves and routes survive reloads. Connecting and deleting links only call Actions; the
 * link list changes only when a later snapshot is loaded. Every state change ends with refresh,
 * which runs the registered refreshers.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkId;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;
import com.brabefen.synaxis.foundation.cimulink.view.ViewScope;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasGeometry;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasGridRect;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasLinkRoutes;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasLinkView;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasMetrics;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasModel;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasMovePreview;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasNodeView;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasPortPosition;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasPortRefView;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasPortView;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasResizePreview;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasViewport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class CimulinkDiagramCanvasModel implements GraphCanvasModel<
    CimulinkDiagramCanvasModel.Node,
    CimulinkDiagramCanvasModel.Link,
    CimulinkDiagramCanvasModel.PortRef
> {

    /**
     * Outward hooks for edits the model cannot make itself; every method defaults to doing
     * nothing, so an implementation overrides only what it handles, and NOOP stands in when none
     * is given.
     */
    public interface Actions {
        Actions NOOP = new Actions() {
        };

        default void connect(EndpointId fromEndpointId, String fromPort, EndpointId toEndpointId, String toPort) {
        }

        default void disconnect(LinkId linkId) {
        }

        default void openEndpoint(EndpointId endpointId, float anchorX, float anchorY) {
        }
    }

    /**
     * Spans used when a node has no stored layout, before the geometry helper adjusts them.
     */
    private static final int DEFAULT_COL_SPAN = 3;
    private static final int DEFAULT_ROW_SPAN = 2;
    /**
     * Auto-placement grid: slot k sits at column (k % 4) * 4 and row (k / 4) * 3, so slot 5 lands
     * at column 4, row 3; with the default 3x2 span this leaves a one-cell gap between neighbours.
     */
    private static final int AUTO_COL_STEP = 4;
    private static final int AUTO_ROW_STEP = 3;
    private static final int AUTO_COLUMNS = 4;

    /**
     * Listeners run by refresh after each state change.
     */
    private final List<Runnable> refreshers = new ArrayList<>();
    /**
     * Layouts keyed by node id; entries are only added or replaced here, so a position set by a
     * move, resize or auto-placement is reused on later loads.
     */
    private final Map<String, NodeLayout> nodeLayouts = new LinkedHashMap<>();
    /**
     * Normalized waypoints keyed by link key, reapplied whenever links are rebuilt.
     */
    private final Map<String, List<GraphLayout.Position>> linkWaypoints = new LinkedHashMap<>();
    private final GraphCanvasViewport viewport =
        new GraphCanvasViewport(GraphCanvasMetrics.contentWidth(), GraphCanvasMetrics.contentHeight());
    private final Actions actions;

    /**
     * Starts as an empty snapshot so nodes, links and lookups work before the first load.
     */
    private CimulinkViewSnapshot snapshot = CimulinkViewSnapshot.empty(ViewScope.LOOKING_AT, 0L);
    private List<Node> nodes = List.of();
    private List<Link> links = List.of();
    /**
     * Port chosen as the first end of a pending connection, or null when no connection is being
     * drawn.
     */
    private PortRef activeLink;
    private String selectedNodeId;
    private String selectedLinkKey;
    /**
     * Drag previews; both are cleared on finish and on every rebuild.
     */
    private GraphCanvasMovePreview movePreview;
    private GraphCanvasResizePreview resizePreview;

    public CimulinkDiagramCanvasModel() {
        this(Actions.NOOP);
    }

    public CimulinkDiagramCanvasModel(Actions actions) {
        this.actions = actions == null ? Actions.NOOP : actions;
    }

    public CimulinkViewSnapshot snapshot() {
        return snapshot;
    }

    /**
     * A null snapshot is replaced with an empty one, so rebuild never sees null.
     */
    public void load(CimulinkViewSnapshot nextSnapshot) {
        snapshot = nextSnapshot == null
            ? CimulinkViewSnapshot.empty(ViewScope.LOOKING_AT, 0L)
            : nextSnapshot;
        rebuild();
        refresh();
    }

    /**
     * Null is ignored; the same refresher added twice runs twice.
     */
    public void addRefresh(Runnable refresher) {
        if (refresher != null)
            refreshers.add(refresher);
    }

    @Override
    public GraphCanvasViewport viewport() {
        return viewport;
    }

    @Override
    public List<Node> nodes() {
        return nodes;
    }

    @Override
    public List<Link> links() {
        return links;
    }

    @Override
    public String selectedNodeId() {
        return selectedNodeId;
    }

    @Override
    public String selectedLinkKey() {
        return selectedLinkKey;
    }

    @Override
    public PortRef activeLink() {
        return activeLink;
    }

    @Override
    public GraphCanvasMovePreview movePreview() {
        return movePreview;
    }

    @Override
    public GraphCanvasResizePreview resizePreview() {
        return resizePreview;
    }

    /**
     * Two-click connection flow: the first valid click arms a port, clicking the armed port again
     * disarms it, and a click on a different port tries to connect and then disarms. A null ref or
     * a ref to an unknown node cancels any armed port.
     */
    @Override
    public void clickPort(PortRef ref) {
        selectedLinkKey = null;
        if (ref == null || node(ref.nodeId()).isEmpty()) {
            activeLink = null;
            refresh();
            return;
        }

        if (activeLink == null) {
            activeLink = ref;
            refresh();
            return;
        }

        if (activeLink.equals(ref)) {
            activeLink = null;
            refresh();
            return;
        }

        // Only an output-input pair with compatible types reaches connect; no link is added
        // locally, so it appears only once a new snapshot is loaded.
        normalize(activeLink, ref)
            .filter(link -> compatible(link.from(), link.to()))
            .ifPresent(link -> actions.connect(
                link.from().endpointId(),
                link.from().portName(),
                link.to().endpointId(),
                link.to().portName()
            ));
        activeLink = null;
        refresh();
    }

    /**
     * Waypoints are normalized against the link's current port positions before storing, then
     * links are rebuilt so the new route is visible at once.
     */
    @Override
    public void setLinkWaypoints(Link link, List<GraphLayout.Position> waypoints) {
        if (link == null)
            return;

        linkWaypoints.put(link.linkKey(), normalizedWaypoints(link.withWaypoints(waypoints)));
        rebuildLinks();
        refresh();
    }

    @Override
    public void selectNode(String nodeId) {
        selectedNodeId = nodeId;
        selectedLinkKey = null;
        activeLink = null;
        refresh();
    }

    /**
     * A key that matches no current link clears the selection instead of keeping a stale key;
     * selecting a link also drops node selection, the armed port and any drag preview.
     */
    @Override
    public void selectLink(String linkKey) {
        selectedLinkKey = links.stream()
            .map(Link::linkKey)
            .filter(key -> Objects.equals(key, linkKey))
            .findFirst()
            .orElse(null);
        selectedNodeId = null;
        activeLink = null;
        movePreview = null;
        resizePreview = null;
        refresh();
    }

    /**
     * Selection is cleared before disconnect is called; the link itself stays in the list until
     * the next snapshot drops it.
     */
    @Override
    public void deleteSelectedLink() {
        if (selectedLinkKey == null)
            return;

        Link selected = links.stream()
            .filter(link -> Objects.equals(link.linkKey(), selectedLinkKey))
            .findFirst()
            .orElse(null);
        selectedLinkKey = null;
        activeLink = null;
        if (selected != null)
            actions.disconnect(selected.summary().linkId());
        refresh();
    }

    /**
     * The node becomes selected even when no node matches the id, but openEndpoint is called only
     * for a known node.
     */
    @Override
    public void openNodeConfig(String nodeId, float anchorX, float anchorY) {
        selectedNodeId = nodeId;
        node(nodeId).ifPresent(node -> actions.openEndpoint(node.endpoint().endpointId(), anchorX, anchorY));
        activeLink = null;
        selectedLinkKey = null;
        movePreview = null;
        resizePreview = null;
        refresh();
    }

    /**
     * Previews for unknown nodes are ignored, so finishMoveNode later sees only previews for nodes
     * that existed when dragged.
     */
    @Override
    public void previewMoveNode(String nodeId, int col, int row) {
        node(nodeId).ifPresent(node -> {
            movePreview = new GraphCanvasMovePreview(nodeId, col, row, true);
            refresh();
        });
    }

    /**
     * Applies the previewed cell while keeping the node's spans; if the node has no stored layout,
     * its current layout supplies the spans.
     */
    @Override
    public void finishMoveNode() {
        if (movePreview == null)
            return;

        GraphCanvasMovePreview preview = movePreview;
        movePreview = null;
        node(preview.nodeId()).ifPresent(node -> {
            NodeLayout layout = nodeLayouts.getOrDefault(node.nodeId(), NodeLayout.of(node));
            nodeLayouts.put(node.nodeId(), new NodeLayout(
                preview.col(),
                preview.row(),
                layout.colSpan(),
                layout.rowSpan()
            ));
            // Rebuild takes the stored layout as-is without checking it against other nodes, so a
            // moved node may overlap another.
            rebuild();
        });
        refresh();
    }

    @Override
    public void previewResizeNode(String nodeId, GraphCanvasGridRect candidate) {
        node(nodeId).ifPresent(node -> {
            resizePreview = new GraphCanvasResizePreview(nodeId, candidate, true);
            refresh();
        });
    }

    /**
     * Spans below 1 are raised to 1, so a zero-width candidate becomes one column; the geometry
     * helper may widen them further during rebuild.
     */
    @Override
    public void finishResizeNode() {
        if (resizePreview == null)
            return;

        GraphCanvasResizePreview preview = resizePreview;
        resizePreview = null;
        node(preview.nodeId()).ifPresent(node -> {
            GraphCanvasGridRect rect = preview.rect();
            nodeLayouts.put(node.nodeId(), new NodeLayout(
                rect.col(),
                rect.row(),
                Math.max(1, rect.columns()),
                Math.max(1, rect.rows())
            ));
            rebuild();
        });
        refresh();
    }

    @Override
    public void clearInteraction() {
        selectedNodeId = null;
        selectedLinkKey = null;
        activeLink = null;
        movePreview = null;
        resizePreview = null;
        refresh();
    }

    /**
     * Runs a copy of the list so a refresher that registers another refresher does not disturb the
     * loop; the new one first runs on the next refresh.
     */
    @Override
    public void refresh() {
        List.copyOf(refreshers).forEach(Runnable::run);
    }

    /**
     * Endpoints are sorted first so each endpoint keeps the same auto-placement index across loads
     * with the same set of endpoints.
     */
    private void rebuild() {
        List<CimulinkViewSnapshot.EndpointSummary> endpoints = sortedEndpoints(snapshot.endpoints());
        List<Node> nextNodes = new ArrayList<>();
        LinkedHashSet<GraphCanvasGridRect> occupied = new LinkedHashSet<>();

        for (int index = 0; index < endpoints.size(); index++) {
            CimulinkViewSnapshot.EndpointSummary endpoint = endpoints.get(index);
            String nodeId = nodeId(endpoint.endpointId());
            Node draft = node(endpoint, nodeLayouts.get(nodeId));
            // Stored layouts win; only endpoints without one are auto-placed, and they avoid just
            // the nodes placed earlier in this loop.
            GraphCanvasGridRect rect = nodeLayouts.containsKey(nodeId)
                ? GraphCanvasGeometry.gridRect(draft)
                : autoPlace(draft, occupied, index);
            // Storing the chosen rect pins an auto-placed node, so it keeps its cell even if
            // endpoints before it later disappear.
            NodeLayout layout = new NodeLayout(rect.col(), rect.row(), rect.columns(), rect.rows());
            nodeLayouts.put(nodeId, layout);
            Node node = node(endpoint, layout);
            nextNodes.add(node);
            occupied.add(GraphCanvasGeometry.gridRect(node));
        }

        nodes = List.copyOf(nextNodes);
        rebuildLinks();
        // Selections, the armed port and the selected link are dropped when their node or link no
        // longer exists in the new snapshot.
        if (selectedNodeId != null && node(selectedNodeId).isEmpty())
            selectedNodeId = null;
        if (activeLink != null && node(activeLink.nodeId()).isEmpty())
            activeLink = null;
        if (selectedLinkKey != null && links.stream().noneMatch(link -> Objects.equals(link.linkKey(), selectedLinkKey)))
            selectedLinkKey = null;
        // Previews are discarded because they refer to coordinates from before the rebuild.
        movePreview = null;
        resizePreview = null;
    }

    /**
     * Links are kept only when both endpoints have nodes; link() also drops those naming a port
     * the node lacks. Waypoints are renormalized against the current port positions.
     */
    private void rebuildLinks() {
        Map<EndpointId, Node> byEndpoint = new LinkedHashMap<>();
        nodes.forEach(node -> byEndpoint.put(node.endpoint().endpointId(), node));
        links = snapshot.links().stream()
            .filter(link -> byEndpoint.containsKey(link.fromEndpointId()))
            .filter(link -> byEndpoint.containsKey(link.toEndpointId()))
            .map(link -> link(link, byEndpoint))
            .filter(Objects::nonNull)
            .toList();
    }

    /**
     * Builds the node with its stored or default layout, then lets the geometry helper compute
     * effective spans; the node is rebuilt with those spans only when they differ from the
     * requested ones.
     */
    private Node node(CimulinkViewSnapshot.EndpointSummary endpoint, NodeLayout layout) {
        NodeLayout resolved = layout == null ? NodeLayout.defaultLayout() : layout;
        List<Port> inputs = endpoint.inputs().stream().map(Port::new).toList();
        List<Port> outputs = endpoint.outputs().stream().map(Port::new).toList();
        Node draft = new Node(endpoint, resolved, inputs, outputs);
        int colSpan = GraphCanvasGeometry.effectiveColSpan(draft, resolved.colSpan());
        int rowSpan = GraphCanvasGeometry.effectiveRowSpan(draft, resolved.rowSpan());
        if (colSpan == resolved.colSpan() && rowSpan == resolved.rowSpan()) {
            return draft;
        }
        return new Node(
            endpoint,
            new NodeLayout(resolved.col(), resolved.row(), colSpan, rowSpan),
            inputs,
            outputs
        );
    }

    /**
     * The source end is taken as an output port and the target end as an input port; a link whose
     * port name is missing from the matching side yields null and is filtered out.
     */
    private Link link(CimulinkViewSnapshot.LinkSummary summary, Map<EndpointId, Node> nodesByEndpoint) {
        Node source = nodesByEndpoint.get(summary.fromEndpointId());
        Node target = nodesByEndpoint.get(summary.toEndpointId());
        if (source == null || target == null)
            return null;

        PortRef from = new PortRef(source.endpoint().endpointId(), summary.fromPort(), true);
        PortRef to = new PortRef(target.endpoint().endpointId(), summary.toPort(), false);
        if (!source.hasPort(from) || !target.hasPort(to))
            return null;

        // Stored waypoints are looked up by the link id string, which is the same value linkKey
        // returns.
        Link draft = new Link(summary, from, to, linkWaypoints.getOrDefault(summary.linkId().toString(), List.of()));
        return draft.withWaypoints(normalizedWaypoints(draft));
    }

    // Orders the pair so the output port comes first; two ports of the same direction can't be linked.
    private Optional<PendingLink> normalize(PortRef first, PortRef second) {
        if (first.output() == second.output())
            return Optional.empty();
        return first.output()
            ? Optional.of(new PendingLink(first, second))
            : Optional.of(new PendingLink(second, first));
    }

    /**
     * Both ports must exist; a blank type label on either side matches anything, otherwise the
     * labels must be equal, so "A" to "" connects but "A" to "B" does not.
     */
    private boolean compatible(PortRef from, PortRef to) {
        Port output = port(from).orElse(null);
        Port input = port(to).orElse(null);
        return output != null
            && input != null
            && (output.typeLabel().isBlank()
            || input.typeLabel().isBlank()
            || output.typeLabel().equals(input.typeLabel()));
    }

    /**
     * Searches the node's output or input ports by the ref's direction and returns the first port
     * with the same name.
     */
    private Optional<Port> port(PortRef ref) {
        return node(ref.nodeId()).flatMap(node -> (ref.output() ? node.outputPorts() : node.inputPorts()).stream()
            .filter(port -> port.portName().equals(ref.portName()))
            .findFirst());
    }

    /**
     * A port position is null when its node or port cannot be resolved; both ends and the raw
     * waypoints go to the shared route normalizer.
     */
    private List<GraphLayout.Position> normalizedWaypoints(Link link) {
        GraphCanvasPortPosition from = GraphCanvasGeometry.portPosition(node(link.from().nodeId()).orElse(null), link.from())
            .orElse(null);
        GraphCanvasPortPosition to = GraphCanvasGeometry.portPosition(node(link.to().nodeId()).orElse(null), link.to())
            .orElse(null);
        return GraphCanvasLinkRoutes.normalizeWaypoints(from, to, link.waypoints());
    }

    // Walks grid slots from the node's index onwards and takes the first one not overlapping a placed node.
    private GraphCanvasGridRect autoPlace(Node node, LinkedHashSet<GraphCanvasGridRect> occupied, int index) {
        int colSpan = GraphCanvasGeometry.effectiveColSpan(node);
        int rowSpan = GraphCanvasGeometry.rowSpan(node);
        // Example: index 5 tries slot 5 (column 4, row 3), then slot 6 (column 8, row 3) if that
        // overlaps. After 256 failed slots the fallback stacks in column 0 at row index * 3
        // without any overlap check.
        for (int radius = 0; radius < 256; radius++) {
            int candidateIndex = index + radius;
            int col = (candidateIndex % AUTO_COLUMNS) * AUTO_COL_STEP;
            int row = (candidateIndex / AUTO_COLUMNS) * AUTO_ROW_STEP;
            GraphCanvasGridRect candidate = new GraphCanvasGridRect(col, row, colSpan, rowSpan);
            if (occupied.stream().noneMatch(candidate::intersects))
                return candidate;
        }
        return new GraphCanvasGridRect(0, index * AUTO_ROW_STEP, colSpan, rowSpan);
    }

    /**
     * Sort order: body id string, with absent bodies as the empty string so they come first, then
     * block position, display name and finally endpoint id string as a tie-breaker.
     */
    private List<CimulinkViewSnapshot.EndpointSummary> sortedEndpoints(
        List<CimulinkViewSnapshot.EndpointSummary> endpoints
    ) {
        return endpoints.stream()
            .sorted(Comparator
                .comparing((CimulinkViewSnapshot.EndpointSummary endpoint) -> endpoint.bodyId().map(Object::toString).orElse(""))
                .thenComparing(endpoint -> endpoint.pos(), CimulinkDiagramCanvasModel::compareBlockPos)
                .thenComparing(endpoint -> endpoint.displayName())
                .thenComparing(endpoint -> endpoint.endpointId().toString()))
            .toList();
    }

    /**
     * Orders positions by x, then y, then z.
     */
    private static int compareBlockPos(BlockPos first, BlockPos second) {
        int x = Integer.compare(first.getX(), second.getX());
        if (x != 0)
            return x;
        int y = Integer.compare(first.getY(), second.getY());
        if (y != 0)
            return y;
        return Integer.compare(first.getZ(), second.getZ());
    }

    /**
     * Node ids are endpoint id strings; PortRef uses the same mapping, so a ref's node id matches
     * its node's id.
     */
    private static String nodeId(EndpointId endpointId) {
        return endpointId.toString();
    }

    /**
     * Grid cell of a node's top-left corner plus its width and height in cells.
     */
    private record NodeLayout(int col, int row, int colSpan, int rowSpan) {
        static NodeLayout defaultLayout() {
            return new NodeLayout(0, 0, DEFAULT_COL_SPAN, DEFAULT_ROW_SPAN);
        }

        static NodeLayout of(Node node) {
            return new NodeLayout(node.col(), node.row(), node.colSpan(), node.rowSpan());
        }
    }

    public record Node(
        CimulinkViewSnapshot.EndpointSummary endpoint,
        NodeLayout layout,
        List<Port> inputs,
        List<Port> outputs
    ) implements GraphCanvasNodeView<PortRef> {
        /**
         * Null port lists become empty and others are copied, so a node's port lists are
         * unmodifiable.
         */
        public Node {
            inputs = inputs == null ? List.of() : List.copyOf(inputs);
            outputs = outputs == null ? List.of() : List.copyOf(outputs);
        }

        @Override
        public String nodeId() {
            return CimulinkDiagramCanvasModel.nodeId(endpoint.endpointId());
        }

        /**
         * Falls back to the endpoint id when the display name is blank.
         */
        @Override
        public Component nodeTitle() {
            return endpoint.displayName().isBlank()
                ? Component.literal(endpoint.endpointId().toString())
                : Component.literal(endpoint.displayName());
        }

        @Override
        public List<Port> inputPorts() {
            return inputs;
        }

        @Override
        public List<Port> outputPorts() {
            return outputs;
        }

        /**
         * Builds a fresh list on each call, inputs first, then outputs.
         */
        @Override
        public List<PortRef> portRefs() {
            List<PortRef> refs = new ArrayList<>();
            inputs.forEach(port -> refs.add(new PortRef(endpoint.endpointId(), port.portName(), false)));
            outputs.forEach(port -> refs.add(new PortRef(endpoint.endpointId(), port.portName(), true)));
            return refs;
        }

        @Override
        public int col() {
            return layout.col();
        }

        @Override
        public int row() {
            return layout.row();
        }

        @Override
        public int colSpan() {
            return layout.colSpan();
        }

        @Override
        public int rowSpan() {
            return layout.rowSpan();
        }

        /**
         * Matches by name among the ports on the ref's side only, so an input and an output
         * sharing a name stay distinct.
         */
        boolean hasPort(PortRef ref) {
            List<Port> ports = ref.output() ? outputs : inputs;
            return ports.stream().anyMatch(port -> port.portName().equals(ref.portName()));
        }
    }

    public record Port(CimulinkViewSnapshot.PortSummary summary) implements GraphCanvasPortView {
        @Override
        public String portName() {
            return summary.name();
        }

        @Override
        public String typeLabel() {
            return summary.type();
        }
    }

    /**
     * Record equality over endpoint, port name and direction is what clickPort uses to detect a
     * second click on the armed port.
     */
    public record PortRef(EndpointId endpointId, String portName, boolean output) implements GraphCanvasPortRefView {
        @Override
        public String nodeId() {
            return CimulinkDiagramCanvasModel.nodeId(endpointId);
        }
    }

    public record Link(
        CimulinkViewSnapshot.LinkSummary summary,
        PortRef from,
        PortRef to,
        List<GraphLayout.Position> waypoints
    ) implements GraphCanvasLinkView<PortRef> {
        /**
         * Null waypoints become an empty list; others are copied.
         */
        public Link {
            waypoints = waypoints == null ? List.of() : List.copyOf(waypoints);
        }

        @Override
        public String linkKey() {
            return summary.linkId().toString();
        }

        /**
         * Returns a new link rather than changing this one, so the waypoint list runs through the
         * copying constructor again.
         */
        Link withWaypoints(List<GraphLayout.Position> nextWaypoints) {
            return new Link(summary, from, to, nextWaypoints);
        }
    }

    /**
     * Output-to-input pair produced by normalize for a pending connection.
     */
    private record PendingLink(PortRef from, PortRef to) {
    }
}
