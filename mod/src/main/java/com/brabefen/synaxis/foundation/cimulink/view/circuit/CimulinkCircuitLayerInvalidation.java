/*
 * Immutable notice that a watched circuit layer of an endpoint changed, tagged with a revision
 * and, when one was found, the nearest ancestor path that still resolves.
 */
package com.brabefen.synaxis.foundation.cimulink.view.circuit;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

public record CimulinkCircuitLayerInvalidation(
        EndpointId endpointId,
        CircuitLayerPath observedPath,
        long revision,
        CircuitLayerPath validAncestorPath,
        String reason
) {
    public CimulinkCircuitLayerInvalidation {
        if (endpointId == null) {
            throw new IllegalArgumentException("Circuit layer invalidation requires an endpoint id");
        }
        observedPath = observedPath == null ? CircuitLayerPath.root() : observedPath;
        reason = reason == null || reason.isBlank() ? "Circuit layer changed" : reason;
    }

    /**
     * Null when no ancestor resolved, or when the endpoint had no readable circuit config to
     * search.
     */
    public boolean hasValidAncestor() {
        return validAncestorPath != null;
    }
}
