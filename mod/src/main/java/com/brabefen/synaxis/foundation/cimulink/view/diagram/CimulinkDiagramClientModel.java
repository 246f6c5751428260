/*
 * Client-side model behind the Cimulink diagram screen: it subscribes to view snapshots for one
 * body or cluster scope, builds a graph from them for a lazily created graph view, and lets the
 * user drill into an endpoint's circuit layers through a navigation controller. Edits and
 * oscilloscope wiring made in the view come back through callback objects, which either send
 * connect/disconnect packets and re-request the snapshot or bind telemetry watches. Hover and
 * oscilloscope telemetry subscribe through the client telemetry service and are torn down when
 * navigation changes or the model closes. Every state change ends with refresh(), which runs the
 * registered refreshers so the UI can redraw; start() begins the flow and close() releases it.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitNodePath;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.LinkDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.PortRef;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.cimulink.telemetry.CimulinkTelemetryAddress;
import com.brabefen.synaxis.foundation.cimulink.telemetry.CimulinkTelemetryMode;
import com.brabefen.synaxis.foundation.cimulink.telemetry.CimulinkTelemetrySample;
import com.brabefen.synaxis.foundation.cimulink.telemetry.client.ClientCimulinkTelemetryService;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;
import com.brabefen.synaxis.foundation.cimulink.view.ViewScope;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CimulinkCircuitLayerInvalidation;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CimulinkCircuitLayerView;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerPath;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerProvider;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerReader;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerSnapshot;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.SubgraphNavigationController;
import com.brabefen.synaxis.foundation.cimulink.view.client.ClientCimulinkViewStore;
import com.brabefen.synaxis.foundation.cimulink.view.client.ClientEndpointCircuitLayerProvider;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class CimulinkDiagramClientModel implements AutoCloseable {

    /**
     * Chooses whether the diagram covers a single body or its whole cluster; it decides both the
     * ViewScope that incoming snapshots must match and which request packet requestSnapshot sends.
     */
    public enum ScopeMode {
        BODY,
        CLUSTER
    }

    private final BodyId bodyId;
    private final ScopeMode scopeMode;
    private final ViewScope scope;
    private final CimulinkDiagramGraphModel.Actions graphActions;
    /**
     * When navigation is inactive the model shows the world snapshot; when active it shows a
     * circuit layer of circuitEndpointId at navigation.path().
     */
    private final SubgraphNavigationController navigation = new SubgraphNavigationController();

    /**
     * Created on the first graphView() call; until then snapshots and layers are stored or dropped
     * but nothing is rendered, which is why most methods null-check it.
     */
    private CimulinkDiagramGraphView graphView;
    private CimulinkViewSnapshot snapshot;
    private AutoCloseable storeSubscription;
    /**
     * Owned by this model: closed and replaced on every openEndpoint, and closed on goWorld and
     * close().
     */
    private CircuitLayerProvider circuitLayerProvider;
    /**
     * Endpoint whose circuit layers are being browsed; null while the world diagram is shown, and
     * checked before any circuit request or circuit telemetry address is built.
     */
    private EndpointId circuitEndpointId;
    private Component status;
    private Component hoverStatus = Component.empty();
    private HoverTelemetry hoverTelemetry;
    private Oscilloscope oscilloscope;
    /**
     * Channels bound to scope nodes inside the graph, keyed by scopeKey so a node channel holds at
     * most one binding; insertion order is the order clearOscilloscope closes them in.
     */
    private final Map<String, ScopeNodeChannel> oscilloscopeChannels = new LinkedHashMap<>();

    public CimulinkDiagramClientModel(BodyId bodyId) {
        // Defaults to cluster scope.
        this(bodyId, ScopeMode.CLUSTER);
    }

    public CimulinkDiagramClientModel(BodyId bodyId, ScopeMode scopeMode) {
        if (bodyId == null) {
            throw new IllegalArgumentException("Cimulink diagram UI requires a body id");
        }
        this.bodyId = bodyId;
        // A null mode falls back to CLUSTER, so scope is never null.
        this.scopeMode = scopeMode == null ? ScopeMode.CLUSTER : scopeMode;
        scope = this.scopeMode == ScopeMode.BODY
            ? ViewScope.body(bodyId)
            : ViewScope.cluster(bodyId);
        // Seeded with an empty snapshot so graphView(), endpointDisplayName and worldStatus work
        // before the first server reply arrives.
        snapshot = CimulinkViewSnapshot.empty(scope, 0L);
        status = Component.literal("Waiting for " + scopeLabel() + " graph");
        // Callbacks for the world diagram; each forwards to a private method of this model so
        // edits and scope bindings share its state and refresh path.
        graphActions = new CimulinkDiagramGraphModel.Actions() {
            @Override
            public void connect(EndpointId fromEndpointId, String fromPort, EndpointId toEndpointId, String toPort) {
                CimulinkDiagramClientModel.this.connect(fromEndpointId, fromPort, toEndpointId, toPort);
            }

            @Override
            public void disconnect(LinkId linkId) {
                CimulinkDiagramClientModel.this.disconnect(linkId);
            }

            @Override
            public void connectOscilloscope(
                CimulinkTelemetryScopeNode node,
                int channel,
                EndpointId fromEndpointId,
                String fromPort
            ) {
                // Binds the output port of the source endpoint; the label joins the endpoint's
                // display name and port, e.g. "Circuit.out" when the endpoint is absent from the
                // snapshot.
                CimulinkDiagramClientModel.this.bindOscilloscopeChannel(
                    node,
                    channel,
                    new ScopeBinding(
                        CimulinkTelemetryAddress.output(fromEndpointId, fromPort),
                        CimulinkDiagramClientModel.this.endpointDisplayName(fromEndpointId) + "." + fromPort
                    )
                );
            }

            @Override
            public void disconnectOscilloscope(String scopeId, int channel) {
                CimulinkDiagramClientModel.this.unbindOscilloscopeChannel(scopeId, channel);
            }
        };
    }

    /**
     * Run in registration order after each state change; a refresher added twice runs twice.
     */
    private final List<Runnable> refreshers = new ArrayList<>();

    public void addRefresh(Runnable refresher) {
        if (refresher != null) {
            refreshers.add(refresher);
        }
    }

    public BodyId bodyId() {
        return bodyId;
    }

    public ViewScope scope() {
        return scope;
    }

    public ScopeMode scopeMode() {
        return scopeMode;
    }

    /**
     * Builds the view on first use, wires navigation and hover callbacks back into this model, and
     * loads the graph built from the current world snapshot; later calls return the same instance.
     */
    public CimulinkDiagramGraphView graphView() {
        if (graphView == null) {
            graphView = new CimulinkDiagramGraphView();
            graphView.setNavigationActions(new CimulinkDiagramGraphView.NavigationActions() {
                @Override
                public void openEndpoint(EndpointId endpointId) {
                    CimulinkDiagramClientModel.this.openEndpoint(endpointId);
                }

                @Override
                public void openNested(NodeId nodeId) {
                    CimulinkDiagramClientModel.this.openNested(nodeId);
                }
            });
            graphView.setHoverActions(new CimulinkDiagramGraphView.HoverActions() {
                @Override
                public void hoverDiagramWire(CimulinkDiagramWireModel wire) {
                    CimulinkDiagramClientModel.this.hoverDiagramWire(wire);
                }

                @Override
                public void hoverCircuitLayerWire(CimulinkCircuitLayerWireModel wire) {
                    CimulinkDiagramClientModel.this.hoverCircuitLayerWire(wire);
                }

                @Override
                public void clearHoverWire() {
                    CimulinkDiagramClientModel.this.clearHoverTelemetry();
                }
            });
            graphView.loadGraph(CimulinkDiagramGraph.fromSnapshot(snapshot, graphActions));
        }
        return graphView;
    }

    public Component status() {
        return status;
    }

    public Component hoverStatus() {
        return hoverStatus;
    }

    public boolean hasOscilloscope() {
        return oscilloscope != null;
    }

    /**
     * Builds a new snapshot on each call, so the caller gets copies of channel histories rather
     * than live data.
     */
    public Optional<OscilloscopeSnapshot> oscilloscopeSnapshot() {
        return oscilloscope == null ? Optional.empty() : Optional.of(oscilloscope.snapshot());
    }

    public void closeOscilloscope() {
        clearOscilloscope();
    }

    /**
     * The root breadcrumb is always titled "World"; later entries come from the navigation
     * controller.
     */
    public List<SubgraphNavigationController.BreadcrumbEntry> breadcrumbs() {
        return navigation.breadcrumbs(Component.literal("World"));
    }

    public boolean hasSelectedLink() {
        return graphView != null && graphView.hasSelectedLink();
    }

    /**
     * Returns early while a subscription is held, so repeated calls do not stack listeners; after
     * close() it can subscribe again.
     */
    public void start() {
        if (storeSubscription != null) {
            return;
        }
        // Listening starts before the request is sent, so a fast reply still reaches loadSnapshot.
        storeSubscription = ClientCimulinkViewStore.listen(scope, this::loadSnapshot);
        requestSnapshot();
    }

    public void requestSnapshot() {
        requestSnapshot(Component.literal("Requested " + scopeLabel() + " graph"));
    }

    /**
     * The packet depends on scopeMode; a null status falls back to the generic "Requested ...
     * graph" text.
     */
    private void requestSnapshot(Component nextStatus) {
        if (scopeMode == ScopeMode.BODY) {
            SynaxisPackets.requestCimulinkBodyView(bodyId);
        } else {
            SynaxisPackets.requestCimulinkClusterView(bodyId);
        }
        status = nextStatus == null ? Component.literal("Requested " + scopeLabel() + " graph") : nextStatus;
        refresh();
    }

    public void deleteSelectedLink() {
        if (graphView != null) {
            graphView.deleteSelectedLink();
        }
    }

    public boolean canGoBack() {
        return navigation.active();
    }

    /**
     * navigation.goBack() returning true means a parent layer remains and is requested; otherwise
     * the user has left the root layer and the world diagram is restored.
     */
    public void goBack() {
        if (!navigation.active()) {
            return;
        }
        // Scope bindings belong to nodes of the layer being left, so they are released before the
        // layer changes.
        clearOscilloscope();
        if (navigation.goBack()) {
            requestCircuitLayer(Component.literal("Requested parent circuit layer"));
        } else {
            goWorld();
        }
    }

    /**
     * Resets to the world diagram: drops the endpoint, provider, hover and scope watches, then
     * reloads the graph from the last stored snapshot without asking the server again.
     */
    public void goWorld() {
        navigation.goWorld();
        circuitEndpointId = null;
        closeCircuitLayerProvider();
        clearHoverTelemetry();
        clearOscilloscope();
        if (graphView != null) {
            graphView.loadGraph(CimulinkDiagramGraph.fromSnapshot(snapshot, graphActions));
        }
        status = worldStatus(snapshot);
        refresh();
    }

    @Override
    public void close() throws Exception {
        if (storeSubscription != null) {
            storeSubscription.close();
            storeSubscription = null;
        }
        clearHoverTelemetry();
        clearOscilloscope();
        closeCircuitLayerProvider();
    }

    /**
     * The server applies the link; re-requesting the snapshot lets the diagram show the result
     * instead of a local guess.
     */
    private void connect(EndpointId fromEndpointId, String fromPort, EndpointId toEndpointId, String toPort) {
        SynaxisPackets.connectCimulink(fromEndpointId, fromPort, toEndpointId, toPort);
        requestSnapshot(Component.literal("Connecting selected ports"));
    }

    private void disconnect(LinkId linkId) {
        SynaxisPackets.disconnectCimulinkLink(linkId);
        requestSnapshot(Component.literal("Disconnecting selected link"));
    }

    private void loadSnapshot(CimulinkViewSnapshot snapshot) {
        // Snapshots for another scope are ignored, since the store listener may deliver them.
        if (snapshot == null || !scope.equals(snapshot.scope())) {
            return;
        }
        this.snapshot = snapshot;
        // While a circuit layer is open the snapshot is only stored; goWorld later renders it.
        // Hover is cleared because the wires it points at are replaced.
        if (graphView != null && !navigation.active()) {
            clearHoverTelemetry();
            graphView.loadGraph(CimulinkDiagramGraph.fromSnapshot(snapshot, graphActions));
        }
        if (!navigation.active()) {
            status = worldStatus(snapshot);
        }
        refresh();
    }

    /**
     * Each opened endpoint gets its own provider, whose invalidations route to
     * handleCircuitLayerInvalidation; navigation restarts at the endpoint's root layer.
     */
    private void openEndpoint(EndpointId endpointId) {
        if (endpointId == null) {
            return;
        }
        circuitEndpointId = endpointId;
        closeCircuitLayerProvider();
        clearOscilloscope();
        ClientEndpointCircuitLayerProvider provider = new ClientEndpointCircuitLayerProvider(endpointId);
        provider.setInvalidationHandler(this::handleCircuitLayerInvalidation);
        circuitLayerProvider = provider;
        navigation.openRoot(Component.literal(endpointDisplayName(endpointId)));
        requestCircuitLayer(Component.literal("Requested circuit"));
    }

    private void openNested(NodeId nodeId) {
        // Nested layers can only be entered from an open circuit, never from the world diagram.
        if (!navigation.active() || circuitEndpointId == null || nodeId == null) {
            return;
        }
        clearOscilloscope();
        navigation.enter(nodeId);
        requestCircuitLayer(Component.literal("Requested subgraph " + nodeId.value()));
    }

    public void goToBreadcrumb(SubgraphNavigationController.BreadcrumbEntry entry) {
        if (entry == null) {
            return;
        }
        // The world entry restores the world diagram; other entries jump to their path within the
        // open circuit.
        if (entry.world()) {
            goWorld();
            return;
        }
        if (!navigation.active()) {
            return;
        }
        clearOscilloscope();
        navigation.goTo(entry.path());
        requestCircuitLayer(Component.literal("Requested circuit layer"));
    }

    /**
     * Does nothing without an open endpoint and provider; the reply arrives later through
     * loadCircuitLayer.
     */
    private void requestCircuitLayer(Component nextStatus) {
        if (circuitEndpointId == null || circuitLayerProvider == null) {
            return;
        }
        circuitLayerProvider.request(navigation.path(), this::loadCircuitLayer);
        status = nextStatus == null ? Component.literal("Requested circuit") : nextStatus;
        refresh();
    }

    private void loadCircuitLayer(CimulinkCircuitLayerView view) {
        if (view == null || circuitEndpointId == null) {
            return;
        }
        // Replies for another endpoint or path are stale, e.g. when the user navigated again
        // before the reply came back, and are dropped.
        if (!circuitEndpointId.equals(view.endpointId()) || !navigation.path().equals(view.path())) {
            return;
        }
        // The root title is refreshed because the endpoint's display name may only have appeared
        // in a snapshot after openRoot ran.
        navigation.setRootTitle(Component.literal(endpointDisplayName(view.endpointId())));
        // The reader turns the view's definition and layout at this path into a layer snapshot
        // using the world runtime component registry.
        CircuitLayerReader reader = new CircuitLayerReader(CimulinkWorldRuntimes.componentRegistry());
        CircuitLayerSnapshot layer = reader.snapshotOf(view.definition(), view.path(), view.layout());
        if (graphView != null) {
            clearHoverTelemetry();
            // The layer actions capture the current path, so scope bindings made on this graph
            // address telemetry at this layer.
            graphView.loadGraph(CimulinkCircuitLayerGraph.fromSnapshot(layer, circuitLayerActions()));
        }
        status = circuitStatus(view, layer);
        refresh();
    }

    /**
     * Invalidations count only for the open endpoint and the exact path being shown; other reports
     * are ignored.
     */
    private void handleCircuitLayerInvalidation(CimulinkCircuitLayerInvalidation invalidation) {
        if (invalidation == null || circuitEndpointId == null || !navigation.active()) {
            return;
        }
        if (!circuitEndpointId.equals(invalidation.endpointId())
            || !navigation.path().equals(invalidation.observedPath())) {
            return;
        }
        Component message = Component.literal(invalidation.reason());
        // When a valid ancestor exists the model climbs to it and shows the invalidation reason
        // while it loads; otherwise it falls back to the world diagram.
        if (invalidation.hasValidAncestor()) {
            clearOscilloscope();
            navigation.goTo(invalidation.validAncestorPath());
            requestCircuitLayer(message);
            return;
        }
        goWorld();
        // goWorld already set the endpoint counts as status; this replaces them with the
        // invalidation reason.
        status = message;
        refresh();
    }

    private void refresh() {
        // Iterates over a copy, so a refresher that registers another refresher while running does
        // not break the loop.
        List.copyOf(refreshers).forEach(Runnable::run);
    }

    /**
     * A world wire is watched at both ends: the output of its source endpoint and the input of its
     * target endpoint, so the two values can be compared.
     */
    private void hoverDiagramWire(CimulinkDiagramWireModel wire) {
        if (wire == null) {
            clearHoverTelemetry();
            return;
        }
        CimulinkViewSnapshot.LinkSummary summary = wire.summary();
        setHoverTelemetry(new HoverBinding(
            CimulinkTelemetryAddress.output(summary.fromEndpointId(), summary.fromPort()),
            CimulinkTelemetryAddress.input(summary.toEndpointId(), summary.toPort()),
            endpointDisplayName(summary.fromEndpointId()) + "." + summary.fromPort(),
            endpointDisplayName(summary.toEndpointId()) + "." + summary.toPort()
        ));
    }

    private void hoverCircuitLayerWire(CimulinkCircuitLayerWireModel wire) {
        // Circuit-layer wires are only resolvable while a circuit is open; otherwise hover is
        // cleared.
        if (wire == null || circuitEndpointId == null || !navigation.active()) {
            clearHoverTelemetry();
            return;
        }
        LinkDef link = wire.link();
        CircuitNodePath basePath = telemetryPath(navigation.path());
        setHoverTelemetry(new HoverBinding(
            telemetryAddress(link.from(), basePath, true),
            telemetryAddress(link.to(), basePath, false),
            portLabel(link.from()),
            portLabel(link.to())
        ));
    }

    private CimulinkCircuitLayerGraphModel.Actions circuitLayerActions() {
        // The path is converted once when the actions are created, i.e. when the layer loads, not
        // when a channel is bound.
        CircuitNodePath basePath = telemetryPath(navigation.path());
        return new CimulinkCircuitLayerGraphModel.Actions() {
            @Override
            public void connectOscilloscope(CimulinkTelemetryScopeNode node, int channel, PortRef source) {
                if (node == null || source == null || CimulinkDiagramClientModel.this.circuitEndpointId == null) {
                    return;
                }
                CimulinkDiagramClientModel.this.bindOscilloscopeChannel(
                    node,
                    channel,
                    new ScopeBinding(
                        CimulinkDiagramClientModel.this.telemetryAddress(source, basePath, true),
                        CimulinkDiagramClientModel.portLabel(source)
                    )
                );
            }

            @Override
            public void disconnectOscilloscope(String scopeId, int channel) {
                CimulinkDiagramClientModel.this.unbindOscilloscopeChannel(scopeId, channel);
            }
        };
    }

    private void bindOscilloscopeChannel(CimulinkTelemetryScopeNode node, int channel, ScopeBinding binding) {
        // Only channels 0 to CHANNEL_COUNT - 1 (0 to 3) are accepted; other values are silently
        // ignored.
        if (node == null || binding == null || channel < 0 || channel >= Oscilloscope.CHANNEL_COUNT) {
            return;
        }
        // Releases any earlier binding on the same node channel so each key holds a single watch.
        unbindOscilloscopeChannel(node.scopeId(), channel);
        node.setChannelSource(channel, binding.label());
        ScopeNodeChannel nodeChannel = new ScopeNodeChannel(node, channel, binding);
        oscilloscopeChannels.put(scopeKey(node.scopeId(), channel), nodeChannel);
        refresh();
    }

    private void unbindOscilloscopeChannel(String scopeId, int channel) {
        ScopeNodeChannel removed = oscilloscopeChannels.remove(scopeKey(scopeId, channel));
        if (removed == null) {
            return;
        }
        removed.close();
        refresh();
    }

    /**
     * Builds the map key, e.g. scope "s1" and channel 2 give "s1#2"; a null scope id gives "#2".
     */
    private static String scopeKey(String scopeId, int channel) {
        return (scopeId == null ? "" : scopeId) + "#" + channel;
    }

    private void addDiagramWireScope(CimulinkDiagramWireModel wire) {
        if (wire == null) {
            return;
        }
        CimulinkViewSnapshot.LinkSummary summary = wire.summary();
        addOscilloscopeChannel(new ScopeBinding(
            CimulinkTelemetryAddress.output(summary.fromEndpointId(), summary.fromPort()),
            endpointDisplayName(summary.fromEndpointId()) + "." + summary.fromPort()
        ));
    }

    private void addCircuitLayerWireScope(CimulinkCircuitLayerWireModel wire) {
        if (wire == null || circuitEndpointId == null || !navigation.active()) {
            return;
        }
        LinkDef link = wire.link();
        CircuitNodePath basePath = telemetryPath(navigation.path());
        addOscilloscopeChannel(new ScopeBinding(
            telemetryAddress(link.from(), basePath, true),
            portLabel(link.from())
        ));
    }

    private void addOscilloscopeChannel(ScopeBinding binding) {
        if (binding == null) {
            return;
        }
        // The oscilloscope is created on first use and lives until clearOscilloscope or close.
        if (oscilloscope == null) {
            oscilloscope = new Oscilloscope();
        }
        oscilloscope.bind(binding);
        refresh();
    }

    private void setHoverTelemetry(HoverBinding binding) {
        // Hovering the same wire again keeps the existing watches instead of resubscribing;
        // HoverBinding record equality decides a match.
        if (hoverTelemetry != null && hoverTelemetry.matches(binding)) {
            return;
        }
        closeHoverTelemetry();
        hoverTelemetry = new HoverTelemetry(binding);
        hoverStatus = hoverTelemetry.status();
        refresh();
    }

    private void clearHoverTelemetry() {
        // Skips the refresh when there is neither a watch nor visible hover text, since the view
        // calls this often.
        if (hoverTelemetry == null && hoverStatus.getString().isEmpty()) {
            return;
        }
        closeHoverTelemetry();
        hoverStatus = Component.empty();
        refresh();
    }

    private void closeHoverTelemetry() {
        if (hoverTelemetry == null) {
            return;
        }
        hoverTelemetry.close();
        hoverTelemetry = null;
    }

    private void clearOscilloscope() {
        // Returns early when nothing is bound, so navigation does not trigger needless refreshes.
        if (oscilloscope == null && oscilloscopeChannels.isEmpty()) {
            return;
        }
        if (oscilloscope != null) {
            oscilloscope.close();
            oscilloscope = null;
        }
        // Closing each channel also clears its source on the graph's scope node.
        oscilloscopeChannels.values().forEach(ScopeNodeChannel::close);
        oscilloscopeChannels.clear();
        refresh();
    }

    /**
     * Public inputs and outputs are addressed at the layer path itself; internal ports are
     * addressed at a child path named after their node, with source choosing output over input.
     * Example: base path a, node b, port x, source true gives an output address at a/b for x.
     */
    private CimulinkTelemetryAddress telemetryAddress(PortRef ref, CircuitNodePath basePath, boolean source) {
        if (ref.isPublicInput()) {
            return CimulinkTelemetryAddress.input(circuitEndpointId, basePath, ref.port());
        }
        if (ref.isPublicOutput()) {
            return CimulinkTelemetryAddress.output(circuitEndpointId, basePath, ref.port());
        }
        CircuitNodePath nodePath = basePath.child(ref.node().value());
        return source
            ? CimulinkTelemetryAddress.output(circuitEndpointId, nodePath, ref.port())
            : CimulinkTelemetryAddress.input(circuitEndpointId, nodePath, ref.port());
    }

    /**
     * Rebuilds the layer path as a node path segment by segment; a null path yields the root path.
     */
    private static CircuitNodePath telemetryPath(CircuitLayerPath path) {
        CircuitNodePath result = CircuitNodePath.root();
        for (NodeId segment : (path == null ? CircuitLayerPath.root() : path).segments()) {
            result = result.child(segment.value());
        }
        return result;
    }

    /**
     * Public ports show only their name, e.g. "out"; internal ports are prefixed with their node,
     * e.g. "gain.out".
     */
    private static String portLabel(PortRef ref) {
        if (ref.isPublicInput() || ref.isPublicOutput()) {
            return ref.port();
        }
        return ref.node().value() + "." + ref.port();
    }

    /**
     * Samples arriving after hover was cleared find no HoverTelemetry and are dropped.
     */
    private void updateHoverSample(boolean source, CimulinkTelemetrySample sample) {
        if (hoverTelemetry == null) {
            return;
        }
        hoverTelemetry.accept(source, sample);
        hoverStatus = hoverTelemetry.status();
        refresh();
    }

    private void closeCircuitLayerProvider() {
        if (circuitLayerProvider == null) {
            return;
        }
        // Close failures are ignored so the provider reference is always dropped.
        try {
            circuitLayerProvider.close();
        } catch (Exception ignored) {
        }
        circuitLayerProvider = null;
    }

    /**
     * Falls back to "Circuit" for a null id, an endpoint missing from the snapshot, or a blank
     * name.
     */
    private String endpointDisplayName(EndpointId endpointId) {
        if (endpointId == null) {
            return "Circuit";
        }
        return snapshot.endpoint(endpointId)
            .map(CimulinkViewSnapshot.EndpointSummary::displayName)
            .filter(name -> !name.isBlank())
            .orElse("Circuit");
    }

    private String scopeLabel() {
        return scopeMode == ScopeMode.BODY ? "body" : "cluster";
    }

    private static Component worldStatus(CimulinkViewSnapshot snapshot) {
        // A null snapshot is replaced by an empty one so the status reads "0 endpoints, 0 links".
        CimulinkViewSnapshot safe = snapshot == null ? CimulinkViewSnapshot.empty(ViewScope.LOOKING_AT, 0L) : snapshot;
        return Component.literal(
            safe.endpoints().size()
                + " endpoints, "
                + safe.links().size()
                + " links"
        );
    }

    /**
     * Shows only the first diagnostic, taking the view's before the layer's, e.g. "Title > path (3
     * nodes, 2 links) - first message".
     */
    private static Component circuitStatus(CimulinkCircuitLayerView view, CircuitLayerSnapshot layer) {
        List<String> diagnostics = new ArrayList<>();
        diagnostics.addAll(view.diagnostics());
        diagnostics.addAll(layer.diagnostics());
        String suffix = diagnostics.isEmpty() ? "" : " - " + diagnostics.getFirst();
        return Component.literal(
            view.title()
                + " > "
                + view.path()
                + " ("
                + layer.nodes().size()
                + " nodes, "
                + layer.links().size()
                + " links)"
                + suffix
        );
    }

    /**
     * Both addresses are required; record equality of this binding is what matches() compares.
     */
    private record HoverBinding(
        CimulinkTelemetryAddress sourceAddress,
        CimulinkTelemetryAddress targetAddress,
        String sourceLabel,
        String targetLabel
    ) {
        private HoverBinding {
            if (sourceAddress == null || targetAddress == null) {
                throw new IllegalArgumentException("Hover telemetry requires both source and target addresses");
            }
            sourceLabel = sourceLabel == null || sourceLabel.isBlank() ? "source" : sourceLabel;
            targetLabel = targetLabel == null || targetLabel.isBlank() ? "target" : targetLabel;
        }
    }

    public record OscilloscopeSnapshot(List<OscilloscopeChannelSnapshot> channels) {
        public OscilloscopeSnapshot {
            // The channel list is copied so later changes to the caller's list do not alter the
            // snapshot.
            channels = channels == null ? List.of() : List.copyOf(channels);
        }
    }

    public record OscilloscopeChannelSnapshot(
        int index,
        String label,
        String preview,
        int color,
        List<CimulinkTelemetrySample> history
    ) {
        public OscilloscopeChannelSnapshot {
            // Defaults give e.g. index 0 the label "CH1" and a "..." preview when blank or null.
            label = label == null || label.isBlank() ? "CH" + (index + 1) : label;
            preview = preview == null || preview.isBlank() ? "..." : preview;
            history = history == null ? List.of() : List.copyOf(history);
        }
    }

    private record ScopeBinding(
        CimulinkTelemetryAddress address,
        String label
    ) {
        private ScopeBinding {
            if (address == null) {
                throw new IllegalArgumentException("Oscilloscope channel requires a telemetry address");
            }
            // A missing or blank label falls back to "signal".
            label = label == null || label.isBlank() ? "signal" : label;
        }
    }

    /**
     * Picks one of four fixed colours by index modulo the channel count; floorMod keeps negatives
     * in range, e.g. 5 maps to case 1 and -1 maps to the default case.
     */
    static int channelColor(int index) {
        return switch (Math.floorMod(index, Oscilloscope.CHANNEL_COUNT)) {
            case 0 -> 0xFF5CC8FF;
            case 1 -> 0xFFFFC857;
            case 2 -> 0xFFFF6B6B;
            default -> 0xFF7AE582;
        };
    }

    /**
     * Feeds samples for one watched address into one channel of a scope node placed in the graph.
     */
    private final class ScopeNodeChannel {
        private final CimulinkTelemetryScopeNode node;
        private final int channel;
        private final int watchId;
        private final AutoCloseable listenerClose;

        private ScopeNodeChannel(CimulinkTelemetryScopeNode node, int channel, ScopeBinding binding) {
            this.node = node;
            this.channel = channel;
            watchId = ClientCimulinkTelemetryService.track(binding.address(), CimulinkTelemetryMode.SCOPE, 1, 1);
            // Each sample is passed to the node and triggers a refresh of the UI.
            listenerClose = ClientCimulinkTelemetryService.listen(watchId, this::accept);
        }

        private void accept(CimulinkTelemetrySample sample) {
            node.accept(channel, sample);
            CimulinkDiagramClientModel.this.refresh();
        }

        /**
         * A failing listener close is ignored so the watch is still unsubscribed and the node
         * channel cleared.
         */
        private void close() {
            try {
                listenerClose.close();
            } catch (Exception ignored) {
            }
            ClientCimulinkTelemetryService.unsubscribe(watchId);
            node.clearChannel(channel);
        }
    }

    /**
     * Holds up to CHANNEL_COUNT (4) channels of the model's built-in oscilloscope, each with its
     * own watch and history.
     */
    private final class Oscilloscope {
        private static final int CHANNEL_COUNT = 4;

        private final ScopeChannel[] channels = new ScopeChannel[CHANNEL_COUNT];
        private int replacementIndex;

        // Once every channel is bound, channels are replaced round-robin.
        private int bind(ScopeBinding binding) {
            // Empty slots are filled first, from index 0. With all four bound and replacementIndex
            // 3, the new binding replaces channel 3 and replacementIndex wraps to 0.
            int index = firstEmptyChannel();
            if (index < 0) {
                index = replacementIndex;
                replacementIndex = (replacementIndex + 1) % CHANNEL_COUNT;
            }
            // The replaced channel's watch is closed before the slot is reused.
            if (channels[index] != null) {
                channels[index].close();
            }
            channels[index] = new ScopeChannel(index, binding);
            return index;
        }

        /**
         * Always returns CHANNEL_COUNT entries, using placeholders for empty slots so the UI
         * layout stays fixed.
         */
        private OscilloscopeSnapshot snapshot() {
            List<OscilloscopeChannelSnapshot> snapshots = new ArrayList<>();
            for (int index = 0; index < CHANNEL_COUNT; index++) {
                ScopeChannel channel = channels[index];
                snapshots.add(channel == null ? emptySnapshot(index) : channel.snapshot());
            }
            return new OscilloscopeSnapshot(snapshots);
        }

        private void close() {
            for (ScopeChannel channel : channels) {
                if (channel != null) {
                    channel.close();
                }
            }
        }

        private int firstEmptyChannel() {
            for (int index = 0; index < CHANNEL_COUNT; index++) {
                if (channels[index] == null) {
                    return index;
                }
            }
            return -1;
        }

        private OscilloscopeChannelSnapshot emptySnapshot(int index) {
            return new OscilloscopeChannelSnapshot(
                index,
                "CH" + (index + 1),
                "...",
                channelColor(index),
                List.of()
            );
        }
    }

    private final class ScopeChannel {
        /**
         * Each channel keeps at most 240 samples; the oldest are dropped first.
         */
        private static final int MAX_HISTORY = 240;

        private final int index;
        private final ScopeBinding binding;
        private final int watchId;
        private final AutoCloseable listenerClose;
        private final ArrayDeque<CimulinkTelemetrySample> history = new ArrayDeque<>();

        private ScopeChannel(int index, ScopeBinding binding) {
            this.index = index;
            this.binding = binding;
            watchId = ClientCimulinkTelemetryService.track(binding.address(), CimulinkTelemetryMode.SCOPE, 1, 1);
            listenerClose = ClientCimulinkTelemetryService.listen(watchId, this::accept);
        }

        private void accept(CimulinkTelemetrySample sample) {
            if (sample == null) {
                return;
            }
            history.addLast(sample);
            // With 240 samples stored, the 241st evicts the oldest, keeping the newest window.
            while (history.size() > MAX_HISTORY) {
                history.removeFirst();
            }
            CimulinkDiagramClientModel.this.refresh();
        }

        private OscilloscopeChannelSnapshot snapshot() {
            // The preview shows the newest sample, or "..." until one arrives.
            CimulinkTelemetrySample latest = history.peekLast();
            return new OscilloscopeChannelSnapshot(
                index,
                binding.label(),
                latest == null ? "..." : latest.preview(),
                channelColor(index),
                List.copyOf(history)
            );
        }

        private void close() {
            try {
                listenerClose.close();
            } catch (Exception ignored) {
            }
            ClientCimulinkTelemetryService.unsubscribe(watchId);
        }
    }

    /**
     * Watches both ends of a hovered wire and keeps the latest sample from each for the hover
     * status.
     */
    private final class HoverTelemetry {
        private final HoverBinding binding;
        private final int sourceWatchId;
        private final int targetWatchId;
        private CimulinkTelemetrySample sourceSample;
        private CimulinkTelemetrySample targetSample;

        private HoverTelemetry(HoverBinding binding) {
            this.binding = binding;
            sourceWatchId = ClientCimulinkTelemetryService.track(
                binding.sourceAddress(),
                CimulinkTelemetryMode.SCOPE,
                1,
                1
            );
            targetWatchId = ClientCimulinkTelemetryService.track(
                binding.targetAddress(),
                CimulinkTelemetryMode.SCOPE,
                1,
                1
            );
            // Listeners route samples through updateHoverSample, which stores them and refreshes
            // the hover text.
            ClientCimulinkTelemetryService.listen(sourceWatchId, sample -> updateHoverSample(true, sample));
            ClientCimulinkTelemetryService.listen(targetWatchId, sample -> updateHoverSample(false, sample));
        }

        private boolean matches(HoverBinding next) {
            return Objects.equals(binding, next);
        }

        private void accept(boolean source, CimulinkTelemetrySample sample) {
            if (source) {
                sourceSample = sample;
            } else {
                targetSample = sample;
            }
        }

        private Component status() {
            // Stays empty until either end reports a value.
            if (sourceSample == null && targetSample == null) {
                return Component.empty();
            }
            String sourcePreview = sourceSample == null ? "..." : sourceSample.preview();
            String targetPreview = targetSample == null ? "..." : targetSample.preview();
            // When both ends agree within tolerance a single value is shown; otherwise "source /
            // target", with "..." for a side that has not reported yet.
            if (sourceSample != null && targetSample != null && closeEnough(sourceSample.valueTag(), targetSample.valueTag())) {
                return Component.literal(sourcePreview);
            }
            return Component.literal(sourcePreview + " / " + targetPreview);
        }

        /**
         * Both watches are released in one call.
         */
        private void close() {
            ClientCimulinkTelemetryService.unsubscribe(List.of(sourceWatchId, targetWatchId));
        }
    }

    /**
     * Compares two sample tags by their case-insensitive kind: vectors and quaternions
     * component-wise, reals within tolerance, booleans exactly, and any other kind by full tag
     * equality. Different kinds or a null tag never match.
     */
    private static boolean closeEnough(CompoundTag first, CompoundTag second) {
        if (first == null || second == null) {
            return false;
        }
        String kind = first.getString("kind").toLowerCase(Locale.ROOT);
        if (!kind.equals(second.getString("kind").toLowerCase(Locale.ROOT))) {
            return false;
        }
        return switch (kind) {
            case "vec3" -> close(first.getDouble("x"), second.getDouble("x"))
                && close(first.getDouble("y"), second.getDouble("y"))
                && close(first.getDouble("z"), second.getDouble("z"));
            case "quaternion" -> close(first.getDouble("x"), second.getDouble("x"))
                && close(first.getDouble("y"), second.getDouble("y"))
                && close(first.getDouble("z"), second.getDouble("z"))
                && close(first.getDouble("w"), second.getDouble("w"));
            case "real" -> close(first.getDouble("value"), second.getDouble("value"));
            case "boolean" -> first.getBoolean("value") == second.getBoolean("value");
            default -> Objects.equals(first, second);
        };
    }

    /**
     * Relative tolerance of 1e-6 scaled by the larger magnitude, floored at 1: 1000 and 1000.0005
     * match (limit about 0.001), and 0 and 5e-7 match (limit 1e-6). Non-finite values must be
     * identical, so NaN matches NaN but infinities of opposite sign do not.
     */
    private static boolean close(double first, double second) {
        if (!Double.isFinite(first) || !Double.isFinite(second)) {
            return Double.compare(first, second) == 0;
        }
        double scale = Math.max(1.0, Math.max(Math.abs(first), Math.abs(second)));
        return Math.abs(first - second) <= 1.0e-6 * scale;
    }
}
