/*
 * A static client-side cache of circuit layer views keyed by endpoint and layer path, with two
 * listener lists. One list is called after each stored update and the other for each invalidation.
 * Invalidations are only forwarded to their listeners and do not remove cached views. clear()
 * empties the views but leaves both listener lists registered.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CimulinkCircuitLayerInvalidation;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CimulinkCircuitLayerView;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerPath;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public final class ClientCimulinkCircuitLayerStore {
    /**
     * Insertion-ordered map. A later view for the same endpoint and path replaces the earlier one.
     */
    private static final Map<Key, CimulinkCircuitLayerView> VIEWS = new LinkedHashMap<>();
    private static final List<Consumer<CimulinkCircuitLayerView>> LISTENERS = new ArrayList<>();
    private static final List<Consumer<CimulinkCircuitLayerInvalidation>> INVALIDATION_LISTENERS = new ArrayList<>();

    private ClientCimulinkCircuitLayerStore() {
    }

    public static void update(CimulinkCircuitLayerView view) {
        if (view == null) {
            return;
        }
        // The view is stored before listeners run, so a listener can read it back through view().
        VIEWS.put(new Key(view.endpointId(), view.path()), view);
        notifyListeners(view);
    }

    public static Optional<CimulinkCircuitLayerView> view(EndpointId endpointId, CircuitLayerPath path) {
        if (endpointId == null) {
            return Optional.empty();
        }
        // A null path is looked up as the root layer, because Key normalizes it.
        return Optional.ofNullable(VIEWS.get(new Key(endpointId, path)));
    }

    public static void invalidate(CimulinkCircuitLayerInvalidation invalidation) {
        if (invalidation == null) {
            return;
        }
        notifyInvalidationListeners(invalidation);
    }

    /**
     * The returned handle removes the listener on close. A null listener gets a handle that does
     * nothing. Registering the same listener twice adds two entries, and each close removes one.
     */
    public static AutoCloseable listen(Consumer<CimulinkCircuitLayerView> listener) {
        if (listener == null) {
            return () -> {
            };
        }
        LISTENERS.add(listener);
        return () -> LISTENERS.remove(listener);
    }

    public static AutoCloseable listenInvalidations(Consumer<CimulinkCircuitLayerInvalidation> listener) {
        if (listener == null) {
            return () -> {
            };
        }
        INVALIDATION_LISTENERS.add(listener);
        return () -> INVALIDATION_LISTENERS.remove(listener);
    }

    public static void clear() {
        VIEWS.clear();
    }

    private static void notifyListeners(CimulinkCircuitLayerView view) {
        // Iterates over a copy so that listeners may close or add subscriptions during dispatch
        // without disturbing this loop.
        List.copyOf(LISTENERS).forEach(listener -> listener.accept(view));
    }

    private static void notifyInvalidationListeners(CimulinkCircuitLayerInvalidation invalidation) {
        List.copyOf(INVALIDATION_LISTENERS).forEach(listener -> listener.accept(invalidation));
    }

    private record Key(EndpointId endpointId, CircuitLayerPath path) {
        private Key {
            // A null path becomes the root path, so view(id, null) matches a view stored with the
            // root path.
            path = path == null ? CircuitLayerPath.root() : path;
        }
    }
}
