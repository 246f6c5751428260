/*
 * Serves circuit layer views for one endpoint on the client. request queues the callback under its
 * path, records that path as the observed one, and sends a packet asking for the layer. Views and
 * invalidations arrive through two store subscriptions opened in the constructor. accept hands a
 * matching view to the callbacks queued for its path once, and acceptInvalidation forwards each
 * distinct invalidation to the handler. close drops queued callbacks, unwatches the last requested
 * path and closes both subscriptions, so it must be called to stop listening.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CimulinkCircuitLayerInvalidation;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CimulinkCircuitLayerView;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerPath;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerProvider;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class ClientEndpointCircuitLayerProvider implements CircuitLayerProvider {

    private final EndpointId endpointId;
    private final Map<CircuitLayerPath, List<Consumer<CimulinkCircuitLayerView>>> pending = new LinkedHashMap<>();
    /**
     * Holds every invalidation already forwarded, keyed by endpoint, path and revision, so a
     * repeated notice reaches the handler once; entries are kept for the provider's lifetime.
     */
    private final Set<InvalidKey> handledInvalidations = new LinkedHashSet<>();
    private final AutoCloseable subscription;
    private final AutoCloseable invalidationSubscription;
    /**
     * Updated by each request; close unwatches this single path.
     */
    private CircuitLayerPath observedPath = CircuitLayerPath.root();
    /**
     * No-op default so acceptInvalidation can call the handler without a null check.
     */
    private Consumer<CimulinkCircuitLayerInvalidation> invalidationHandler = ignored -> { };

    public ClientEndpointCircuitLayerProvider(EndpointId endpointId) {
        if (endpointId == null) {
            throw new IllegalArgumentException("Circuit layer provider requires an endpoint id");
        }
        this.endpointId = endpointId;
        // Listening starts at construction and lasts until close.
        this.subscription = ClientCimulinkCircuitLayerStore.listen(this::accept);
        this.invalidationSubscription = ClientCimulinkCircuitLayerStore.listenInvalidations(this::acceptInvalidation);
    }

    public void setInvalidationHandler(Consumer<CimulinkCircuitLayerInvalidation> invalidationHandler) {
        // Passing null restores the no-op handler.
        this.invalidationHandler = invalidationHandler == null ? ignored -> { } : invalidationHandler;
    }

    @Override
    public void request(CircuitLayerPath path, Consumer<CimulinkCircuitLayerView> callback) {
        // A null path is treated as root, both as the callback key and in the packet.
        CircuitLayerPath safePath = path == null ? CircuitLayerPath.root() : path;
        observedPath = safePath;
        if (callback != null) {
            // Several requests for one path stack their callbacks; the next view for that path
            // serves them all.
            pending.computeIfAbsent(safePath, ignored -> new ArrayList<>()).add(callback);
        }
        SynaxisPackets.requestCimulinkCircuitLayer(endpointId, safePath);
    }

    @Override
    public void close() throws Exception {
        pending.clear();
        SynaxisPackets.unwatchCimulinkCircuitLayer(endpointId, observedPath);
        subscription.close();
        invalidationSubscription.close();
    }

    private void accept(CimulinkCircuitLayerView view) {
        if (view == null || !endpointId.equals(view.endpointId())) {
            return;
        }
        // Removing the entry makes callbacks one-shot: a later view for the same path finds
        // nothing until request is called again.
        List<Consumer<CimulinkCircuitLayerView>> callbacks = pending.remove(view.path());
        if (callbacks == null || callbacks.isEmpty()) {
            return;
        }
        List.copyOf(callbacks).forEach(callback -> callback.accept(view));
    }

    private void acceptInvalidation(CimulinkCircuitLayerInvalidation invalidation) {
        if (invalidation == null || !endpointId.equals(invalidation.endpointId())) {
            return;
        }
        InvalidKey key = new InvalidKey(invalidation.endpointId(), invalidation.observedPath(), invalidation.revision());
        // add returns false for a key already seen, which suppresses duplicate invalidations.
        if (!handledInvalidations.add(key)) {
            return;
        }
        invalidationHandler.accept(invalidation);
    }

    private record InvalidKey(
            com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId endpointId,
            CircuitLayerPath path,
            long revision
    ) {
        /**
         * Folds a null path into root, so null and root notices with the same revision count as
         * one key.
         */
        private InvalidKey {
            path = path == null ? CircuitLayerPath.root() : path;
        }
    }
}
