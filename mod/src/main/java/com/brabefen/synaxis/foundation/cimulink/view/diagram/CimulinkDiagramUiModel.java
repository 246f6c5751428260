/*
 * Holds the client-side state behind a Cimulink diagram screen for one body id. It picks a body or
 * cluster view scope and listens to the client view store for that scope. It sends view-request,
 * connect and disconnect packets to the server. Canvas connect and disconnect actions come back
 * through the private methods here, which send the packet and then ask for a fresh snapshot, so
 * the canvas shows the server's result once that snapshot arrives. Every state change ends in
 * refresh(), which runs the registered refreshers. start() must run before any snapshot is
 * received, and close() ends the subscription.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkId;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;
import com.brabefen.synaxis.foundation.cimulink.view.ViewScope;
import com.brabefen.synaxis.foundation.cimulink.view.client.ClientCimulinkViewStore;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class CimulinkDiagramUiModel implements AutoCloseable {
    public enum ScopeMode {
        BODY,
        CLUSTER
    }

    private final List<Runnable> refreshers = new ArrayList<>();
    private final BodyId bodyId;
    private final ScopeMode scopeMode;
    private final ViewScope scope;
    private final CimulinkDiagramCanvasModel canvasModel;
    /**
     * Null means not started or already closed; start() checks it so a second call neither
     * subscribes twice nor sends another request.
     */
    private AutoCloseable storeSubscription;
    private Component status;

    public CimulinkDiagramUiModel(BodyId bodyId) {
        this(bodyId, ScopeMode.CLUSTER);
    }

    public CimulinkDiagramUiModel(BodyId bodyId, ScopeMode scopeMode) {
        if (bodyId == null) {
            throw new IllegalArgumentException("Cimulink diagram UI requires a body id");
        }
        this.bodyId = bodyId;
        // A null mode falls back to CLUSTER, matching the one-argument constructor.
        this.scopeMode = scopeMode == null ? ScopeMode.CLUSTER : scopeMode;
        this.scope = this.scopeMode == ScopeMode.BODY ? ViewScope.body(bodyId) : ViewScope.cluster(bodyId);
        this.status = Component.literal("Waiting for " + scopeLabel() + " graph");
        this.canvasModel = new CimulinkDiagramCanvasModel(new CimulinkDiagramCanvasModel.Actions() {
            @Override
            public void connect(EndpointId fromEndpointId, String fromPort, EndpointId toEndpointId, String toPort) {
                CimulinkDiagramUiModel.this.connect(fromEndpointId, fromPort, toEndpointId, toPort);
            }

            @Override
            public void disconnect(LinkId linkId) {
                CimulinkDiagramUiModel.this.disconnect(linkId);
            }
        });
        // Canvas refreshes are forwarded to this model's refreshers, so a selection change made on
        // the canvas reaches anything reading hasSelectedLink().
        canvasModel.addRefresh(this::refresh);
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

    public CimulinkDiagramCanvasModel canvasModel() {
        return canvasModel;
    }

    public Component status() {
        return status;
    }

    public boolean hasSelectedLink() {
        return canvasModel.selectedLinkKey() != null;
    }

    public void addRefresh(Runnable refresher) {
        if (refresher != null) {
            refreshers.add(refresher);
        }
    }

    public void start() {
        if (storeSubscription != null) {
            return;
        }
        // The listener is registered before the request goes out, so a reply delivered through the
        // store afterwards finds it in place.
        storeSubscription = ClientCimulinkViewStore.listen(scope, this::loadSnapshot);
        requestSnapshot();
    }

    public void requestSnapshot() {
        requestSnapshot(Component.literal("Requested " + scopeLabel() + " graph"));
    }

    private void requestSnapshot(Component nextStatus) {
        if (scopeMode == ScopeMode.BODY) {
            SynaxisPackets.requestCimulinkBodyView(bodyId);
        } else {
            SynaxisPackets.requestCimulinkClusterView(bodyId);
        }
        // A null status falls back to the generic "Requested ... graph" text.
        this.status = nextStatus == null ? Component.literal("Requested " + scopeLabel() + " graph") : nextStatus;
        refresh();
    }

    public void deleteSelectedLink() {
        canvasModel.deleteSelectedLink();
    }

    @Override
    public void close() throws Exception {
        if (storeSubscription != null) {
            storeSubscription.close();
            // Resetting the field lets a later start() subscribe again.
            storeSubscription = null;
        }
    }

    private void connect(EndpointId fromEndpointId, String fromPort, EndpointId toEndpointId, String toPort) {
        SynaxisPackets.connectCimulink(fromEndpointId, fromPort, toEndpointId, toPort);
        requestSnapshot(Component.literal("Connecting selected ports"));
    }

    private void disconnect(LinkId linkId) {
        SynaxisPackets.disconnectCimulinkLink(linkId);
        requestSnapshot(Component.literal("Disconnecting selected link"));
    }

    private void loadSnapshot(CimulinkViewSnapshot snapshot) {
        // Only a snapshot whose scope equals this model's scope is applied; anything else leaves
        // the canvas and status untouched.
        if (snapshot == null || !scope.equals(snapshot.scope())) {
            return;
        }
        canvasModel.load(snapshot);
        // For example, 3 endpoints and 2 links give the status "3 endpoints, 2 links".
        status = Component.literal(snapshot.endpoints().size() + " endpoints, " + snapshot.links().size() + " links");
        refresh();
    }

    private void refresh() {
        // Iterates over a copy, so a refresher that registers another refresher while running does
        // not disturb the loop; the new one first runs on the next refresh.
        List.copyOf(refreshers).forEach(Runnable::run);
    }

    private String scopeLabel() {
        return scopeMode == ScopeMode.BODY ? "body" : "cluster";
    }
}
