/*
 * Immutable view of one circuit layer of an endpoint at a given tick, for delivery to provider
 * consumers. The constructor rejects a null endpoint and replaces every other missing reference
 * with an empty value, so readers of the fields need no null checks.
 */
package com.brabefen.synaxis.foundation.cimulink.view.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.List;

public record CimulinkCircuitLayerView(
        EndpointId endpointId,
        CircuitLayerPath path,
        long tick,
        String title,
        CircuitDefinition definition,
        GraphLayout layout,
        List<String> diagnostics
) {
    public CimulinkCircuitLayerView {
        if (endpointId == null) {
            throw new IllegalArgumentException("Circuit layer view requires an endpoint id");
        }
        path = path == null ? CircuitLayerPath.root() : path;
        // A blank title falls back to the string form of the last path segment, or "Circuit" at
        // the root.
        title = title == null || title.isBlank() ? defaultTitle(path) : title;
        definition = definition == null ? CircuitDefinition.empty() : definition;
        layout = layout == null ? GraphLayout.empty() : layout;
        // Copied, so later changes to the caller's list do not show up in the view.
        diagnostics = List.copyOf(diagnostics == null ? List.of() : diagnostics);
    }

    /**
     * Builds a view with no circuit content and at most one diagnostic; a null or blank diagnostic
     * gives an empty list.
     */
    public static CimulinkCircuitLayerView empty(EndpointId endpointId, CircuitLayerPath path, long tick, String title, String diagnostic) {
        return new CimulinkCircuitLayerView(
                endpointId,
                path,
                tick,
                title,
                CircuitDefinition.empty(),
                GraphLayout.empty(),
                diagnostic == null || diagnostic.isBlank() ? List.of() : List.of(diagnostic)
        );
    }

    private static String defaultTitle(CircuitLayerPath path) {
        return path == null
                ? "Circuit"
                : path.lastSegment().map(Object::toString).orElse("Circuit");
    }
}
